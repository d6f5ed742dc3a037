/*
 * Shows one customer, passed in the launching intent as a serializable extra, first read-only and
 * then editable after the action button is pressed, and posts the edits through
 * APIClient.customerUpdate. initView fills the contact fields and builds one row per entry of the
 * stored quality-result JSON. setEditAbleStatus then enables or disables every input according to
 * the shared editAble flag. Two dialog fragments change the gender and a quality answer by writing
 * straight into the activity's customer and row views, and postUpdate reads those views back, so
 * the tags set on rows when they are built must survive until saving. A finished post returns to
 * the previous screen after a short delay.
 */
package com.jalsalin.ui.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.interfaces.MyInterface;
import com.jalsalin.module.QualityOptionItem;
import com.jalsalin.module.User;
import com.jalsalin.ui.views.TextViewWithArrow;
import com.jalsalin.utils.LogUtils;
import com.jalsalin.utils.Session;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.db.ContactsData;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.CustomerUpdateHandler;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.simple.JSONValue;

public class CustomerProfileActivity extends BaseActivity implements MyInterface.OnCustomerPostFinished{
	private EditText name,phone1,phone2,phone3,phone4,phone5;
	private View add1,add2,add3,add4;
	private View phoneItem2,phoneItem3,phoneItem4,phoneItem5;
	private TextViewWithArrow gender;
	
	/**
	 * Customer being shown. The dialogs and setCustomerValue change it in place, and it is handed
	 * to the update handler.
	 */
	private ContactsData customer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_profile);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setTitle("资料");
		setAction("编辑");
		// initView reads every field from this object, so it must be set before initView runs.
		customer = (ContactsData) getIntent().getSerializableExtra("customer");
		editAble = false;
		initView();
	}
	/**
	 * False while viewing and true after the first action click. Every listener and dialog opener
	 * checks it before allowing a change.
	 */
	private boolean editAble = false;

	@SuppressWarnings("deprecation")
	@Override
	protected void onActionClick() {
		// The first click switches to edit mode and relabels the action as save. Any later click
		// posts, since nothing here sets the flag back.
		if(!editAble){
			setAction("保存");
			editAble = true;
			setEditAbleStatus();
			
		}else{
			postUpdate();
		}
		
	}

	private void postUpdate() {
		// Name is the only required field. A blank or whitespace-only name keeps the screen open
		// with focus on it.
		if(name.getText().toString().trim().length()==0){
			ToastUtils.showToast("请填写客户姓名");
			name.requestFocus();
		}else{
			ContentValues cv = new ContentValues();
			// Each input's view tag is its request key. A blank field is sent as an empty string
			// rather than left out, and non-blank text is sent untrimmed. The model is updated
			// from the same text.
			for(EditText inputItem :inputList){
				if(inputItem.getText().toString().trim().length()>0){
					cv.put(inputItem.getTag().toString(), inputItem.getText().toString());
				}else{
					cv.put(inputItem.getTag().toString(), "");
				}
				setCustomerValue(inputItem);
			}
			cv.put("cid", customer.getCid());
			// Gender comes from the model, which ChangeGenderFragment updates directly, and is
			// sent as text such as "1".
			cv.put("customer_gender", customer.getGender()+"");

			// If the rows can't be serialised, the previously stored result is sent unchanged, and
			// the model keeps it too.
			try {
				String qualityRes = genQualityRes();
				cv.put("customer_quality_result_json", qualityRes);
				customer.setQualityResult(qualityRes);
			} catch (JSONException e) {
				e.printStackTrace();
				ToastUtils.showToast("详细信息保存失败，将只保存基本信息");
				cv.put("customer_quality_result_json", customer.getQualityResult());
			}

			try {
				// This activity is passed as the OnCustomerPostFinished listener, whose
				// onPostFinished leaves the screen.
				APIClient.customerUpdate(cv, new CustomerUpdateHandler(this, customer, this));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Rebuilds the quality result from the rows in container. Each row's Integer tag is the chosen
	 * option id (aid), its attribute label gives the title and the label's tag the key, and the
	 * value view gives the answer. A row tagged 7 under key "q1", labelled "A" with answer "B",
	 * yields "q1":{"aid":7,"quality_option_title":"A","content":"B"}.
	 */
	private String genQualityRes() throws JSONException{
		int count = container.getChildCount();
		JSONObject parent = new JSONObject();
		for(int i = 0 ;i < count;i++){
			View child = container.getChildAt(i);

			JSONObject childObj = new JSONObject();

			childObj.put("aid", ((Integer)child.getTag()).intValue());
			TextView attr = (TextView) child.findViewById(R.id.tv_profile_attr);
			TextView value = (TextView) child.findViewById(R.id.edtv_customer_profile_value);
			childObj.put("quality_option_title", attr.getText());
			childObj.put("content", value.getText());
			parent.put((String)attr.getTag(), childObj);
		}
		// The text is passed through json-simple's parser and back out, so the result uses that
		// library's serialisation of the same object.
		return JSONValue.parse(parent.toString()).toString();
	}

	@Override
	public void onPostFinished(ContactsData customer) {
		ToastUtils.showToast("已保存，将自动返回上一页");
		// Leaves the screen 300 ms later, posted on the calling thread's looper.
		new Handler().postDelayed(new Runnable(){
			@Override
			public void run() {
				onBackPressed();
			}
		}, 300);
	}

	/**
	 * Copies one input's text into the model field chosen by its view id. An id outside these
	 * twelve cases leaves the model untouched.
	 */
	private void setCustomerValue(EditText input) {
		switch (input.getId()) {
		case  R.id.edtv_customer_name:
			customer.setName(input.getText().toString());
			break;
		case  R.id.edtv_customer_phone1:
			customer.setPhone1(input.getText().toString());
			break;
		case  R.id.edtv_customer_phone2:
			customer.setPhone2(input.getText().toString());
			break;
		case  R.id.edtv_customer_phone3:
			customer.setPhone3(input.getText().toString());
			break;
		case  R.id.edtv_customer_phone4:
			customer.setPhone4(input.getText().toString());
			break;
		case  R.id.edtv_customer_phone5:
			customer.setPhone5(input.getText().toString());
			break;
		case  R.id.edtv_customer_email:
			customer.setEmail(input.getText().toString());
			break;
		case R.id.edtv_customer_company_addr:
			customer.setCompanyAddr(input.getText().toString());
			break;
		case R.id.edtv_customer_home_addr:
			customer.setHomeAddr(input.getText().toString());
			break;
		case R.id.edtv_customer_title:
			customer.setPositon(input.getText().toString());
			break;
		case R.id.edtv_customer_company_name:
			customer.setCompany(input.getText().toString());
			break;
		case R.id.edtv_customer_remark:
			customer.setRemark(input.getText().toString());
			break;
			default:
				break;
		}
	}
	/**
	 * Every editable text field, in the order postUpdate sends them. The list is filled near the
	 * end of initView.
	 */
	private ArrayList<EditText> inputList = new ArrayList<EditText>();
	/**
	 * Answer views of the quality rows, collected by genQualietyItem so that setEditAbleStatus can
	 * toggle them.
	 */
	private ArrayList<TextViewWithArrow> qualityAnserList = new ArrayList<TextViewWithArrow>();
	
	/**
	 * Phone rows 2 to 5 are made visible only when their stored number is non-empty. The rest of
	 * the layout is wired before the final setEditAbleStatus call.
	 */
	private void initView() {
		phoneItem2=findViewById(R.id.view_customer_phone2);
		phoneItem3=findViewById(R.id.view_customer_phone3);
		phoneItem4=findViewById(R.id.view_customer_phone4);
		phoneItem5=findViewById(R.id.view_customer_phone5);
		

		add1=findViewById(R.id.btn_add_1);
		add2=findViewById(R.id.btn_add_2);
		add3=findViewById(R.id.btn_add_3);
		add4=findViewById(R.id.btn_add_4);
		add1.setOnClickListener(new OnAddPhoneListener(1));
		add2.setOnClickListener(new OnAddPhoneListener(2));
		add3.setOnClickListener(new OnAddPhoneListener(3));
		add4.setOnClickListener(new OnAddPhoneListener(4));
		
		phone1 =(EditText) findViewById(R.id.edtv_customer_phone1);
		phone2 =(EditText) findViewById(R.id.edtv_customer_phone2);
		phone3 =(EditText) findViewById(R.id.edtv_customer_phone3);
		phone4 =(EditText) findViewById(R.id.edtv_customer_phone4);
		phone5 =(EditText) findViewById(R.id.edtv_customer_phone5);
		
		// The watchers are attached before the fields are filled, so setting a stored number fires
		// afterTextChanged and may show an add button. The setEditAbleStatus call at the end hides
		// it again in view mode.
		phone1.addTextChangedListener(new OnTextChangeListener(1));
		phone2.addTextChangedListener(new OnTextChangeListener(2));
		phone3.addTextChangedListener(new OnTextChangeListener(3));
		phone4.addTextChangedListener(new OnTextChangeListener(4));
		phone5.addTextChangedListener(new OnTextChangeListener(5));

		name =(EditText) findViewById(R.id.edtv_customer_name);
		gender=(TextViewWithArrow) findViewById(R.id.edtv_customer_gender);
		
		EditText email =(EditText) findViewById(R.id.edtv_customer_email);
		EditText companyAddr =(EditText) findViewById(R.id.edtv_customer_company_addr);
		EditText companyName =(EditText) findViewById(R.id.edtv_customer_company_name);
		EditText title =(EditText) findViewById(R.id.edtv_customer_title);
		EditText homeAddr =(EditText) findViewById(R.id.edtv_customer_home_addr);
		EditText remark =(EditText) findViewById(R.id.edtv_customer_remark);
		
		if(customer.getPhone1()!=null){
			phone1.setText(customer.getPhone1());
		}
		if(customer.getPhone2()!=null && customer.getPhone2().length()>0){
			phone2.setText(customer.getPhone2());
			phoneItem2.setVisibility(View.VISIBLE);
		}
		if(customer.getPhone3()!=null && customer.getPhone3().length()>0){
			phone3.setText(customer.getPhone3());
			phoneItem3.setVisibility(View.VISIBLE);
		}
		if(customer.getPhone4()!=null && customer.getPhone4().length()>0){
			phone4.setText(customer.getPhone4());
			phoneItem4.setVisibility(View.VISIBLE);
		}
		if(customer.getPhone5()!=null && customer.getPhone5().length()>0){
			phone5.setText(customer.getPhone5());
			phoneItem5.setVisibility(View.VISIBLE);
		}
		name.setText(customer.getName());
		String genderStr  ="未知";
		
		// 1 shows as male and 0 as female. Any other code, including 2, shows as unknown.
		if(customer.getGender() == 1){
			genderStr ="男";
		}
		
		if(customer.getGender() == 0){
			genderStr ="女";
		}

		gender.setText(genderStr);
		// Both focus and click open the gender dialog, but only in edit mode.
		gender.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					if(editAble){
						FragmentManager fm = getSupportFragmentManager();
						ChangeGenderFragment genderDialog = new ChangeGenderFragment();
						genderDialog.show(fm, "fragment_gender");
					}
				}
			}
		});
		gender.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(editAble){
					FragmentManager fm = getSupportFragmentManager();
					ChangeGenderFragment genderDialog = new ChangeGenderFragment();
					genderDialog.show(fm, "fragment_gender");
				}
			}
		});
		
		if(customer.getEmail()!=null){
			email.setText(customer.getEmail());
		}
		if(customer.getCompanyAddr()!=null){
			companyAddr.setText(customer.getCompanyAddr());
		}
		if(customer.getCompany()!=null){
			companyName.setText(customer.getCompany());
		}
		if(customer.getPositon()!=null){
			title.setText(customer.getPositon());
		}
		if(customer.getHomeAddr()!=null){
			homeAddr.setText(customer.getHomeAddr());
		}
		if(customer.getRemark()!=null){
			remark.setText(customer.getRemark());
		}
		
		// Cleared first so that a repeated initView call does not register the fields twice.
		inputList.clear();
		
		inputList.add(phone1);
		inputList.add(phone2);
		inputList.add(phone3);
		inputList.add(phone4);
		inputList.add(phone5);
		inputList.add(name);
		inputList.add(email);
		inputList.add(companyAddr);
		inputList.add(companyName);
		inputList.add(title);
		inputList.add(homeAddr);
		inputList.add(remark);
		
		gotoTest=(Button) findViewById(R.id.btn_go_test);
		
		gotoTest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				User user = DaqubaoApplication.getInstance().getUserObject();
				// A certified user opens the quality test page in WebViewActivity, built from the
				// user's open id and the customer's open cid, and this screen closes. Otherwise
				// the certification prompt opens and this screen stays.
				if(user.getCertified()){
					
					String testUrl="http://m.company.example/customer/customer_quality/"+user.getOpenId()+"/"+customer.getOpenCid();
					Intent intent = new Intent(CustomerProfileActivity.this,WebViewActivity.class);
					intent.putExtra("url", testUrl);
					intent.putExtra("title", "质量测评");
					CustomerProfileActivity.this.startActivity(intent);
					CustomerProfileActivity.this.finish();
				}else{
					Intent intent = new Intent(CustomerProfileActivity.this,CustomerUnCertifiedActivity.class);
					CustomerProfileActivity.this.startActivity(intent);
				}
			}
		});
		
		container=(LinearLayout) findViewById(R.id.view_customer_profile_container);
		// The rows must exist before setEditAbleStatus, which also toggles their answer views.
		loadQualityTestingData();
		setEditAbleStatus();
	}

	/**
	 * Applies editAble to the text inputs, the gender field and the quality answers. Hints appear
	 * only when editable.
	 */
	private void setEditAbleStatus() {
		
		for(EditText item : inputList){
			item.setEnabled(editAble);
			if(editAble){
				item.setHint("请填写");
			}else{
				item.setHint("");
			}
		}

		gender.setSelectAble(editAble);
		
		for(TextViewWithArrow item : qualityAnserList){
			item.setSelectAble(editAble);
		}
		
	
		// In view mode all four add buttons are hidden. In edit mode only the button after the
		// last filled number among the first four is shown. For example, with phones 1 and 2
		// filled, add2 is shown, which reveals row 3. With phone 5 filled, no button is offered.
		if(!editAble){
			add1.setVisibility(View.GONE);
			add2.setVisibility(View.GONE);
			add3.setVisibility(View.GONE);
			add4.setVisibility(View.GONE);
		}else{
			if(phone5.getText().toString().length()>0){
				
			}else{
				
				if(phone4.getText().toString().length()>0){
					add4.setVisibility(View.VISIBLE);
				}else if(phone3.getText().toString().length()>0){
					add3.setVisibility(View.VISIBLE);
				}else if(phone2.getText().toString().length()>0){
					add2.setVisibility(View.VISIBLE);
				}else if(phone1.getText().toString().length()>0){
					add1.setVisibility(View.VISIBLE);
				}
			}
		}
	
	}
	/** Static, as the support library requires of a shown fragment; it edits its activity's customer. */
	public static class ChangeGenderFragment extends DialogFragment  implements RadioGroup.OnCheckedChangeListener{
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View rootView = inflater.inflate(
					R.layout.dialog_change_gender, container, false);
			// Reads the model from the hosting activity, so the dialog relies on being shown from
			// CustomerProfileActivity.
			ContactsData customer = ((CustomerProfileActivity) getActivity()).customer;
			RadioButton man =(RadioButton) rootView.findViewById(R.id.radio_gender_1);
			RadioButton woman =(RadioButton) rootView.findViewById(R.id.radio_gender_0);
			RadioButton unknow =(RadioButton) rootView.findViewById(R.id.radio_gender_2);
			
			// Preselects the current gender. Codes other than 0 and 1 check the unknown button,
			// which is then hidden, so neither visible choice appears selected.
			switch (customer.getGender()) {
			case 0:
				woman.setChecked(true);
				break;
			case 1:
				man.setChecked(true);
				break;
			case 2:
				unknow.setChecked(true);
				break;
			default:
				unknow.setChecked(true);
				break;
			}
			unknow.setVisibility(View.GONE);
			RadioGroup group =(RadioGroup) rootView.findViewById(R.id.radioGroup1);
			group.setOnCheckedChangeListener(this);
			// Centres the dialog vertically, removes its title bar and gives its window a
			// transparent background.
			getDialog().getWindow().setGravity(Gravity.CENTER_VERTICAL);
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
			return rootView;
		}
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Writes the chosen code to the model and the matching label to the activity's gender
			// field. postUpdate later sends the model's value.
			ContactsData customer = ((CustomerProfileActivity) getActivity()).customer;
			TextViewWithArrow gender = ((CustomerProfileActivity) getActivity()).gender;
			switch (checkedId) {
			case R.id.radio_gender_0:
				customer.setGender(0);
				gender.setText("女");
				break;
			case R.id.radio_gender_1:
				customer.setGender(1);
				gender.setText("男");
				break;
			case R.id.radio_gender_2:
				customer.setGender(2);
				gender.setText("未知");
				break;
			default:
				break;
			}
			dismiss();
		}
		
	}
	/**
	 * Static with an empty constructor, as the support library requires of a shown fragment; when
	 * it recreates the dialog, the row and options are found again by the key in the arguments.
	 */
	public static class ChangeQualityContentFragment extends DialogFragment  implements RadioGroup.OnCheckedChangeListener{
		/**
		 * Options for this attribute, read from Session under the attribute key.
		 */
		private ArrayList<QualityOptionItem> dataList;
		private String attrName;
		/**
		 * The quality row whose tag (option id) and answer text this dialog changes.
		 */
		private View sourceView;
		public ChangeQualityContentFragment() {
		}
		/**
		 * Keeps the row and options directly, and also stores the attribute key and title in the
		 * arguments so that onCreateView can find them again after recreation.
		 */
		public ChangeQualityContentFragment(View itemView,ArrayList<QualityOptionItem> list ,String name){
			dataList = list;
			sourceView = itemView;
			attrName = name;
			Bundle args = new Bundle();
			args.putString("key", (String) itemView.findViewById(R.id.tv_profile_attr).getTag());
			args.putString("attrName", name);
			setArguments(args);
		}

		private View genQualityOptionView(QualityOptionItem item ,int index){
			RadioButton subView = (RadioButton)getActivity().getLayoutInflater().inflate(R.layout.item_quality_radio, null);
			// The radio id is the option's list index, which onCheckedChanged uses to look the
			// option up again.
			subView.setId(index);
			subView.setText(item.name);
			// Unboxes the row tag and compares it with the option id, so the currently saved
			// answer starts checked.
			if(item.id == (Integer)sourceView.getTag()){
				subView.setChecked(true);
			}

			DisplayMetrics metric = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metric);
			float density = metric.density;
			// 50 dp tall with a 1 dp bottom margin. At density 2.0 that is 100 px and 2 px.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(50*density));
			lp.setMargins(0, 0, 0, (int) (1*density));
			subView.setLayoutParams(lp);
			return subView;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// After recreation these fields are null, so the row is found by its key.
			// findViewWithTag returns the attribute label, and the label's parent is taken as the
			// row.
			if (sourceView == null) {
				String key = getArguments().getString("key");
				sourceView = (View) ((CustomerProfileActivity) getActivity()).container.findViewWithTag(key).getParent();
				dataList = (ArrayList<QualityOptionItem>) Session.getSession().get(key);
				attrName = getArguments().getString("attrName");
			}
			View rootView = inflater.inflate(
					R.layout.dialog_quality_section, container, false);
			TextView title = (TextView) rootView.findViewById(R.id.tv_title);
			title.setText(attrName);
			RadioGroup group =(RadioGroup) rootView.findViewById(R.id.radioGroup1);
			// Radio buttons are added in list order, giving ids 0 to size-1.
			for(int i = 0 ;i <dataList.size();i++ ){
				QualityOptionItem item = dataList.get(i);
				group.addView(genQualityOptionView(item ,i));
			}
			
			group.setOnCheckedChangeListener(this);
			getDialog().getWindow().setGravity(Gravity.CENTER_VERTICAL);
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));
			return rootView;
		}
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Replaces the row's answer text and its Integer tag with the picked option, which
			// genQualityRes later reads as aid.
			TextView value = (TextView) sourceView.findViewById(R.id.edtv_customer_profile_value);
			value.setText(dataList.get(checkedId).name);
			sourceView.setTag(dataList.get(checkedId).id);
			dismiss();
		}
	}
	/**
	 * Reveals the next hidden phone row when its add button is clicked in edit mode.
	 */
	class OnAddPhoneListener implements View.OnClickListener{
		private final int mIndex;
		public OnAddPhoneListener(int index){
			mIndex=index;
		}
		@Override
		public void onClick(View v) {
			if(editAble){
				// The row to reveal is chosen by the clicked view's id. For example, btn_add_2
				// shows phone row 3 and focuses it.
				switch (v.getId()) {
				case R.id.btn_add_1:
					phoneItem2.setVisibility(View.VISIBLE);
					phone2.requestFocus();
					break;
				case R.id.btn_add_2:
					phoneItem3.setVisibility(View.VISIBLE);
					phone3.requestFocus();
					break;
				case R.id.btn_add_3:
					phoneItem4.setVisibility(View.VISIBLE);
					phone4.requestFocus();
					break;
				case R.id.btn_add_4:
					phoneItem5.setVisibility(View.VISIBLE);
					phone5.requestFocus();
					break;
				default:
					break;
				}
				// The pressed button hides itself. The new row's watcher may show the next button
				// once text is typed.
				v.setVisibility(View.GONE);
			}

		}
	}
	
	class OnTextChangeListener implements TextWatcher{
		private int mIndex;
		public OnTextChangeListener(int index){
			mIndex=index;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Typing into phone N shows add button N only while row N+1 is still hidden, and phone
			// 5 has no following row. Clearing the text hides nothing.
			if(s.length() !=0){
				switch (mIndex) {
				case 1:
					if(!phoneItem2.isShown()){
						add1.setVisibility(View.VISIBLE);
					}
					break;
				case 2:
					if(!phoneItem3.isShown()){
						add2.setVisibility(View.VISIBLE);
					}
					break;
				case 3:
					if(!phoneItem4.isShown()){
						add3.setVisibility(View.VISIBLE);
					}
					break;
				case 4:
					if(!phoneItem5.isShown()){
						add4.setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
				}
			}
		}
	}
	
	private Button gotoTest;
	private LinearLayout container;
	/**
	 * Parsed quality result, set by loadQualityTestingData.
	 */
	JSONObject qualityObject=null;


	/**
	 * No section is shown when the customer is untested or has no stored result. The button then
	 * offers a first test instead of a retest.
	 */
	private void loadQualityTestingData(){
		View title = findViewById(R.id.tv_detail_title);
		if(customer.getIsQuality()==0 || customer.getQualityResult() == null || customer.getQualityResult().equals("")){
			title.setVisibility(View.GONE);
			gotoTest.setText("客户质量测评");
		}else{
			title.setVisibility(View.VISIBLE);
			gotoTest.setText("重新测评");
			String qualityData = customer.getQualityResult();
			if(qualityData !=null && !qualityData.equals("")){
				try{
					// Undoes one level of string quoting: it strips the surrounding quotes, then
					// turns \" into " and \\ into \. So "{\"k\":1}" wrapped in quotes becomes
					// {"k":1}.
					if(qualityData.startsWith("\"") && qualityData.endsWith("\"")){
						qualityData=qualityData.substring(1, qualityData.length()-1);
					}
					qualityData = qualityData.replaceAll("\\\\\"", "\"").replaceAll("\\\\\\\\", "\\\\");
					qualityObject = new JSONObject(qualityData);
					@SuppressWarnings("unchecked")
					Iterator<String> keys = qualityObject.keys();
					// Adds one row per key, in the object's iteration order. A malformed entry
					// ends the loop, and rows already added stay.
					while(keys.hasNext()){
						String key = keys.next();
						LogUtils.i(key);
						JSONObject qualityItem = qualityObject.getJSONObject(key);
						int aid = qualityItem.getInt("aid");
						String answer = qualityItem.getString("content");
						String attrName = qualityItem.getString("quality_option_title");
						View viewItem = genQualietyItem(attrName ,key,aid,answer);
						container.addView(viewItem);
					}
				}catch(JSONException e){
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Builds one row. The row tag holds the option id and the label tag holds the key, which link
	 * the row to its options in Session and to genQualityRes.
	 */
	private View genQualietyItem(final String attrName ,final String key,int aid ,String aContent){
		View item =getLayoutInflater().inflate(R.layout.item_customer_attr_common,null);
		item.setTag(aid);
		TextView attr =(TextView) item.findViewById(R.id.tv_profile_attr);
		attr.setTag(key);
		TextViewWithArrow value =(TextViewWithArrow) item.findViewById(R.id.edtv_customer_profile_value);
		qualityAnserList.add(value);
		attr.setText(attrName);
		value.setText(aContent);
		final ArrayList<QualityOptionItem> list=(ArrayList<QualityOptionItem>)Session.getSession().get(key);
		value.setVisibility(View.VISIBLE);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(editAble){
					FragmentManager fm = getSupportFragmentManager();
					ChangeQualityContentFragment qualityDialog = new ChangeQualityContentFragment(v,list,attrName);
					// The dialog's fragment tag includes the key, for example quality_q1.
					qualityDialog.show(fm, "quality_"+key);
				}
			}
		});
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		float density = metric.density;
		// Same sizing as the dialog options: 50 dp tall with a 1 dp gap, or 100 px and 2 px at
		// density 2.0.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(50*density));
		lp.setMargins(0, 0, 0, (int) (1*density));
		item.setLayoutParams(lp);
		return item;
	}
}
