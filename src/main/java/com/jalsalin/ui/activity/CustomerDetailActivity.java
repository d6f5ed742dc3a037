/*
 * Shows one customer, passed in as the serializable "customer" extra: the name, the phone or a
 * placeholder, the quality score and a gender avatar, with a NoteListFragment built from the cid
 * and the customer placed in R.id.fragment_note_list. The onCreateProcess flag makes onResume skip
 * a reload right after onCreate. Later resumes, such as returning from the policy or profile
 * screens, re-read the customer from the database by id and refresh the name, phone and score.
 * Taps dial the phone, open the policy list or profile with the current customer, or open the
 * quality test.
 */
package com.jalsalin.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.User;
import com.jalsalin.ui.fragment.NoteListFragment;
import com.jalsalin.utils.db.ContactsData;
import com.jalsalin.utils.db.DatabaseUtils;

/**
 * 客户信息展示类
 */
public class CustomerDetailActivity extends BaseActivity implements View.OnClickListener {
    private ContactsData customer;
    private TextView phone, name, score, qualityTest, policy, profile;
    private ImageView avatar;
    /**
     * True from onCreate until the first onResume has run, so that first resume uses the views
     * just filled instead of querying the database.
     */
    private boolean onCreateProcess = true;

    @Override
    protected void onCreate(Bundle savedInstancedState) {
        super.onCreate(savedInstancedState);
        setContentView(R.layout.activity_customer_detail);
        customer = (ContactsData) getIntent().getSerializableExtra("customer");
        // A cid of 0 is handed to the fragment as -1, so cid 0 becomes the string "-1", while any
        // other cid is passed as its decimal text.
        int cid = customer.getCid();
        if (cid == 0) {
            cid = -1;
        }
        NoteListFragment fragment = NoteListFragment.newInstance(cid + "", customer);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragment_note_list, fragment);
        ft.commit();
        setTitle("客户详情");
        name = (TextView) findViewById(R.id.tv_name);
        phone = (TextView) findViewById(R.id.tv_phone);
        score = (TextView) findViewById(R.id.tv_customer_score);
        qualityTest = (TextView) findViewById(R.id.tv_qulity_test);
        policy = (TextView) findViewById(R.id.tv_policy);
        profile = (TextView) findViewById(R.id.tv_profile);
        avatar = (ImageView) findViewById(R.id.iv_avatar);
        policy.setOnClickListener(this);
        profile.setOnClickListener(this);
        findViewById(R.id.tv_qulity_test).setOnClickListener(this);
        phone.setOnClickListener(this);
        name.setText(customer.getName());
        if (customer.getPhone1() != null && !customer.getPhone1().equals("")) {
            phone.setText(customer.getPhone1());
        } else {
            phone.setText("暂未添加联系方式哦");
        }
        score.setText(customer.getQualityScore() + "");
        // Gender 0 selects the women icon, 1 selects the man icon, and any other value selects the
        // unknown icon.
        if (customer.getGender() == 0) {
            avatar.setImageResource(R.drawable.ic_women);
        } else if (customer.getGender() == 1) {
            avatar.setImageResource(R.drawable.ic_man);
        } else {
            avatar.setImageResource(R.drawable.ic_unknown);
        }
        onCreateProcess = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!onCreateProcess) {
            DatabaseUtils db = DaqubaoApplication.getInstance().getDbUtil();
            // The lookup uses getId, the local row id, not the cid. The fetched object replaces
            // customer, so the policy and profile screens later receive the fresh copy.
            ContactsData fetched = db.customerFetchById(customer.getId());
            // When the fetch returns null the customer and the views keep their previous values.
            if (fetched != null) {
                customer = fetched;
                name.setText(customer.getName());
                phone.setText(customer.getPhone1());
                score.setText(customer.getQualityScore() + "");
            }
        }
        onCreateProcess = false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_phone: {
                // Without a phone number there is nothing to dial, and a tap does nothing.
                if (customer.getPhone1() == null || customer.getPhone1().equals("")) {
                    break;
                }
                // The number is read from the view's text, which holds getPhone1 whenever the
                // guard above has passed. ACTION_DIAL opens the dialer with the number filled in
                // but does not place the call.
                Uri uriDialFire = Uri.parse("tel:" + phone.getText().toString());
                Intent it = new Intent();
                it.setAction(Intent.ACTION_DIAL);
                it.setData(uriDialFire);
                startActivity(it);
            }
                break;
            case R.id.tv_policy:
                Intent intent = new Intent(this, PolicyListActivity.class);
                intent.putExtra("customer", customer);
                startActivity(intent);
                break;
            case R.id.tv_profile:
                Intent profileIntent = new Intent(this, CustomerProfileActivity.class);
                profileIntent.putExtra("customer", customer);
                startActivity(profileIntent);
                break;
            case R.id.tv_qulity_test:
                User user = DaqubaoApplication.getInstance().getUserObject();
                // Certified users get the test page built from their open id and this customer's
                // open cid, and others get the uncertified screen. Unlike the create-success
                // screen, this activity stays open in both cases.
                if (user.getCertified()) {
                    String testUrl = "https://m.insurance-app.example/customer/customer_quality/" + user.getOpenId() + "/" + customer.getOpenCid();
                    Intent testIntent = new Intent(this, WebViewActivity.class);
                    testIntent.putExtra("url", testUrl);
                    testIntent.putExtra("title", "质量测评");
                    startActivity(testIntent);
                } else {
                    Intent unCertifiedIntent = new Intent(this, CustomerUnCertifiedActivity.class);
                    startActivity(unCertifiedIntent);
                }
                break;
        }
    }
}
