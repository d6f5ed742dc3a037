/*
 * Form for creating a customer, prefilled when the intent carries a ContactsData under "customer".
 * Saving needs a non-blank name. Each non-blank field is put into ContentValues under its view's
 * tag and copied onto customer, gender is added as customer_gender, and the set is sent through
 * APIClient.customerCreate with this activity as the OnCustomerPostFinished listener. There are up
 * to five phone rows: typing into phone N shows add button N while row N+1 is hidden, and tapping
 * that button reveals the row and hides itself. Back with unsaved input asks for confirmation.
 * ChangeGenderFragment writes the chosen gender straight into this activity's customer and gender
 * field.
 */
package com.jalsalin.ui.activity;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.jalsalin.R;
import com.jalsalin.interfaces.MyInterface;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.db.ContactsData;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.CustomerCreateHandler;

import java.util.ArrayList;

import org.json.JSONException;

public class CustomerCreate extends BaseActivity implements MyInterface.OnCustomerPostFinished{

	/**
	 * The record being edited; onCreate makes sure it is non-null, with gender 2 for a new one.
	 * Saving copies fields onto it, and the gender dialog writes into it.
	 */
	private ContactsData customer;
	
	private EditText phone1, phone2, phone3, phone4, phone5, name;
	private TextView gender;
	/**
	 * The twelve text fields, filled in initView; both saving and hasInput walk this list.
	 */
	private ArrayList<EditText> inputList = new ArrayList<EditText>();
	/**
	 * Set on save or on confirming discard; once true, back leaves without asking.
	 */
	private boolean isBackConfirm = false;
	
	private View phoneItem2, phoneItem3, phoneItem4, phoneItem5;
	private View add1, add2, add3, add4;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_create);
		setTitle("创建客户");
		setAction("保存");
		// Without this extra the form starts empty.
		customer = (ContactsData)getIntent().getSerializableExtra("customer");
		if(customer == null){
			customer = new ContactsData();
			customer.setGender(2);
		}
		initView();
	}
	
	@Override
	protected void onActionClick(){
		// Name is the only required field; a blank or spaces-only name shows a toast, focuses the
		// name field and sends nothing.
		if(name.getText().toString().trim().length() == 0){
			ToastUtils.showToast("请填写客户姓名");
			name.requestFocus();
		}
		else{
			// Set before sending, so back no longer prompts even while the request runs.
			isBackConfirm = true;
			ContentValues cv = new ContentValues();
			for(EditText inputItem : inputList){
				// Fields that are blank after trimming are left out; the rest go in untrimmed,
				// keyed by the view's tag, and are also copied onto customer.
				if(inputItem.getText().toString().trim().length() > 0){
					cv.put(inputItem.getTag().toString(), inputItem.getText().toString());
					setCustomerValue(inputItem);
				}
			}
			// Gender is always sent, e.g. "2" when a new customer's gender was never chosen.
			cv.put("customer_gender", "" + customer.getGender());
			createCustomer(cv);
		}
	}
	
	@Override
    public void onBackPressed(){
		// Prompts only when something is typed and neither saving nor discarding has happened yet.
		if(hasInput() && !isBackConfirm){
			showConfirmDialog();
		}else{
			super.onBackPressed();
		}
    }
	
	private boolean hasInput(){
		boolean res = false;
		// A non-blank name answers true at once; otherwise any non-blank field in inputList does.
		if(name.getText().toString().trim().length() == 0){
			for(EditText inputItem : inputList){
				if(inputItem.getText().toString().trim().length() > 0){
					return true;
				}
			}
		}else{
			res = true;
		}
		return res;
	}
	
	private void showConfirmDialog(){
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage("当前资料未保存，确定放弃吗？");
		alertDialogBuilder.setPositiveButton("确定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int id) {
						dialog.dismiss();
						// Setting the flag first makes the repeated onBackPressed skip this dialog
						// and leave.
						isBackConfirm = true;
						onBackPressed();
					}
				});
		
		alertDialogBuilder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.dismiss();
			}
		});
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * 初始化UI
	 */
	private void initView(){
		
		phoneItem2 = findViewById(R.id.view_customer_phone2);
		phoneItem3 = findViewById(R.id.view_customer_phone3);
		phoneItem4 = findViewById(R.id.view_customer_phone4);
		phoneItem5 = findViewById(R.id.view_customer_phone5);
		
		add1 = findViewById(R.id.btn_add_1);
		add2 = findViewById(R.id.btn_add_2);
		add3 = findViewById(R.id.btn_add_3);
		add4 = findViewById(R.id.btn_add_4);
		
		// Each add button reveals the next phone row; rows 2 to 5 start hidden unless prefilled
		// below.
		add1.setOnClickListener(new OnAddPhoneListener(1));
		add2.setOnClickListener(new OnAddPhoneListener(2));
		add3.setOnClickListener(new OnAddPhoneListener(3));
		add4.setOnClickListener(new OnAddPhoneListener(4));
		
		phone1 = (EditText)findViewById(R.id.edtv_customer_phone1);
		phone2 = (EditText)findViewById(R.id.edtv_customer_phone2);
		phone3 = (EditText)findViewById(R.id.edtv_customer_phone3);
		phone4 = (EditText)findViewById(R.id.edtv_customer_phone4);
		phone5 = (EditText)findViewById(R.id.edtv_customer_phone5);
		
		// These watchers are attached before the prefill, so setting a phone's text below already
		// runs them and may show that phone's add button.
		phone1.addTextChangedListener(new OnTextChangeListener(1));
		phone2.addTextChangedListener(new OnTextChangeListener(2));
		phone3.addTextChangedListener(new OnTextChangeListener(3));
		phone4.addTextChangedListener(new OnTextChangeListener(4));
		phone5.addTextChangedListener(new OnTextChangeListener(5));
		name = (EditText)findViewById(R.id.edtv_customer_name);
		gender = (TextView)findViewById(R.id.edtv_customer_gender);
		final EditText email = (EditText)findViewById(R.id.edtv_customer_email);
		final EditText companyAddr = (EditText)findViewById(R.id.edtv_customer_company_addr);
		final EditText companyName = (EditText)findViewById(R.id.edtv_customer_company_name);
		final EditText title = (EditText)findViewById(R.id.edtv_customer_title);
		final EditText homeAddr = (EditText)findViewById(R.id.edtv_customer_home_addr);
		final EditText remark = (EditText)findViewById(R.id.edtv_customer_remark);
		
		
		// Both focus and click open the gender dialog, so it appears whether a tap gives the field
		// focus or registers as a click.
		gender.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus){
					FragmentManager fm = CustomerCreate.this.getSupportFragmentManager();
					ChangeGenderFragment changeGenderFragment = new ChangeGenderFragment();
					changeGenderFragment.show(fm, "fragment_gender");
				}
			}
		});
		
		gender.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FragmentManager fm = CustomerCreate.this.getSupportFragmentManager();
				ChangeGenderFragment changeGenderFragment = new ChangeGenderFragment();
				changeGenderFragment.show(fm, "fragment_gender");
			}
		});
		
		if(customer == null){
			customer = new ContactsData();
			customer.setGender(2);
		}else{
			name.setText(customer.getName());
			phone1.setText(customer.getPhone1());
			phone2.setText(customer.getPhone2());
			phone3.setText(customer.getPhone3());
			phone4.setText(customer.getPhone4());
			phone5.setText(customer.getPhone5());
			
			// A prefilled extra phone shows its row; empty ones stay hidden until their add button
			// is tapped.
			if(phone2.getText().toString().length() > 0){
				phoneItem2.setVisibility(View.VISIBLE);
			}
			if(phone3.getText().toString().length() > 0){
				phoneItem3.setVisibility(View.VISIBLE);
			}
			if(phone4.getText().toString().length() > 0){
				phoneItem4.setVisibility(View.VISIBLE);
			}
			if(phone5.getText().toString().length() > 0){
				phoneItem5.setVisibility(View.VISIBLE);
			}
			
			email.setText(customer.getEmail());
			companyAddr.setText(customer.getCompanyAddr());
			title.setText(customer.getPositon());
			companyName.setText(customer.getCompany());
			homeAddr.setText(customer.getHomeAddr());
			remark.setText(customer.getRemark());
		}
		
		// Clearing first keeps the list at twelve entries; this order is the order in which fields
		// go into the request.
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
	}
	
	@Override
	public void onPostFinished(ContactsData cd) {
		Intent intent = new Intent(this, CustomerCreateSuccess.class);
		// The success screen opens only when the response gave a non-empty open cid; this form
		// closes either way.
		if(cd.getOpenCid() != null && !cd.getOpenCid().equals("")){
			intent.putExtra("open_cid", cd.getOpenCid());
			startActivity(intent);
		}
		finish();
	}
	
	private void setCustomerValue(EditText input){
		// Maps a field's view id to its setter and ignores other ids. It is called only for
		// non-blank fields, so a prefilled value the user erased stays on customer.
		switch (input.getId()) {
		case R.id.edtv_customer_name:
			customer.setName(input.getText().toString());
			break;
		case R.id.edtv_customer_phone1:
			customer.setPhone1(input.getText().toString());
			break;
		case R.id.edtv_customer_phone2:
			customer.setPhone2(input.getText().toString());
			break;
		case R.id.edtv_customer_phone3:
			customer.setPhone3(input.getText().toString());
			break;
		case R.id.edtv_customer_phone4:
			customer.setPhone4(input.getText().toString());
			break;
		case R.id.edtv_customer_phone5:
			customer.setPhone5(input.getText().toString());
			break;
		case R.id.edtv_customer_email:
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
	
	private void createCustomer(ContentValues cv){
		try {
			// A JSONException is only printed: no message reaches the user, and isBackConfirm
			// stays set.
			APIClient.customerCreate(cv, new CustomerCreateHandler(this, customer, this));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	class OnAddPhoneListener implements View.OnClickListener {
		private final int mIndex;

	    public OnAddPhoneListener(int index) {
	        mIndex = index;
	    }
		@Override
		public void onClick(View v) {
			// The button for row N reveals row N+1 and focuses its field; the pressed button is
			// then hidden in every case.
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
			}
			v.setVisibility(View.GONE);
		}
		
	}
	
	class OnTextChangeListener implements TextWatcher{

		private int mIndex;
		public OnTextChangeListener(int index){
			mIndex = index;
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
			// An empty field changes nothing, so clearing a phone never hides its add button.
			// Example: typing into phone2 while row 3 is hidden shows add2; phone5 has no next row
			// and falls to default.
			if(s.length() != 0){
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
	
	/**
	 * Static, as the support library requires of a shown fragment; it sets the customer and the
	 * gender field of its activity.
	 */
	public static class ChangeGenderFragment extends DialogFragment implements RadioGroup.OnCheckedChangeListener{

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.dialog_change_gender, container, false);
			// The customer is read from the hosting activity through a cast, so this dialog works
			// only when shown from CustomerCreate.
			ContactsData customer = ((CustomerCreate) getActivity()).customer;
			RadioButton man=(RadioButton) rootView.findViewById(R.id.radio_gender_1);
			RadioButton woman=(RadioButton) rootView.findViewById(R.id.radio_gender_0);
			RadioButton unknow=(RadioButton) rootView.findViewById(R.id.radio_gender_2);
			
			// Gender 0 checks the woman button, 1 the man button, and 2 or any other value the
			// unknown button, which is then hidden; a new customer therefore sees neither visible
			// option checked.
			switch(customer.getGender()) {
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

			RadioGroup group=(RadioGroup)rootView.findViewById(R.id.radioGroup1);
			// The listener is set after the initial check, so preselecting does not fire
			// onCheckedChanged and dismiss the dialog.
			group.setOnCheckedChangeListener(this);
			// Centres the dialog vertically, drops its title and makes the window background
			// transparent so only the layout shows.
			getDialog().getWindow().setGravity(Gravity.CENTER_VERTICAL);
			getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);	
			getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			
			return rootView;
		}
		
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {  
			ContactsData customer = ((CustomerCreate) getActivity()).customer;
			TextView gender = ((CustomerCreate) getActivity()).gender;
			// Each known id maps to 0, 1 or 2 plus a label; any pick, even an unknown id, closes
			// the dialog.
			switch(checkedId){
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
}
