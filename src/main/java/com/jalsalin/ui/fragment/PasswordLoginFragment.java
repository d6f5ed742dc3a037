/*
 * Shows a phone-and-password login form and sends the entered values through APIClient as a
 * password login. loginAction checks that both fields are filled before sending, and the reply
 * comes back asynchronously in loginCallback. When the error code is zero and data is present, the
 * application-wide User is marked logged in and filled from the reply, and the host activity
 * finishes. Any other reply shows a toast. The views are looked up in initView during
 * onCreateView, so they exist before any click reaches onClick.
 */
package com.jalsalin.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatEditText;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.module.Constants;
import com.jalsalin.module.User;
import com.jalsalin.ui.activity.RegisterActivity;
import com.jalsalin.utils.ToastUtils;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.LoginHandler;

import org.json.JSONException;

public class PasswordLoginFragment extends Fragment implements View.OnClickListener {

    private AppCompatEditText phone;
    private AppCompatEditText passwd;
    private Button confirm;

    public static PasswordLoginFragment newInstance(String param1, String param2) {
        return new PasswordLoginFragment();
    }

    public PasswordLoginFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_password_login, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {

        // The two fields are kept so loginAction can read their text on each click.
        phone = (AppCompatEditText) view.findViewById(R.id.et_phone);
        phone.setHint("请输入手机号");

        passwd = (AppCompatEditText) view.findViewById(R.id.et_passwd);
        passwd.setHint("请输入密码");


        confirm = (Button) view.findViewById(R.id.btn_login);
        confirm.setOnClickListener(this);

        // All three clickable views share this fragment as their listener, and onClick tells them
        // apart by view id.
        view.findViewById(R.id.view_register).setOnClickListener(this);
        view.findViewById(R.id.view_reset_passwd).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any id without a case here falls to default and does nothing.
        switch (v.getId()){
            case R.id.btn_login:
                loginAction();
                break;
            case R.id.view_register:
                Intent intent = new Intent(getActivity(), RegisterActivity.class);
                getActivity().startActivity(intent);
                break;
            default:break;
        }
    }
    private void loginAction(){
        // The phone field is checked first, so when both are empty only the phone prompt appears.
        // setSelected marks the field that failed the check.
        if(phone.getText()==null || phone.getText().length() == 0){
            ToastUtils.showToast("请输入登录名");
            phone.setSelected(true);
        }
        else if(passwd.getText()==null|| passwd.getText().length() == 0){
            ToastUtils.showToast("请输入密码");
            passwd.setSelected(true);
        }
        else{
            // Both fields are known to be non-empty here, and toString takes their current text.
            String uPhone = phone.getText().toString();
            String uPwd = passwd.getText().toString();
            try{
                // The reply is handled asynchronously by loginCallback; a JSONException thrown
                // while the request is built only shows a retry toast.
                APIClient.loginAction(uPhone,uPwd, Constants.LOGIN_TYPE_PASSWD, loginCallback);
            }
            catch (JSONException e){
                e.printStackTrace();
                ToastUtils.showToast("请重试");
            }
        }
    }
    /**
     * One handler instance is created with the fragment and reused for every login attempt. Its
     * callbacks reach the activity through the enclosing fragment.
     */
    private LoginHandler loginCallback = new LoginHandler(){

        @Override
        public void onStart() {

        }

        @Override
        public void onLoading(long total, long current, boolean isUploading) {

        }

        @Override
        public void onSuccess(ResponseInfo<String> responseInfo) {
            // The base handler runs first, and the error code, message and resObject read below
            // come from that handler.
            super.onSuccess(responseInfo);
            if(getErrorCode() == 0){
                User user = DaqubaoApplication.getInstance().getUserObject();
                if(resObject.data != null){
                    // The shared User is updated before the activity finishes, so whatever screen
                    // resumes next reads the logged-in state and profile data. The user may have
                    // left the screen before the reply came: then there is no activity to finish.
                    user.setLogined();
                    user.setDataFromHttpResData(resObject.data);
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                }
                else{
                    // A zero error code without data still counts as a failed login, and the user
                    // stays on the form.
                    ToastUtils.showToast("登录失败，请重试");
                    return;
                }
            }
            else{
                // A non-zero code is shown together with the server message, as "code: message".
                ToastUtils.showToast(getErrorCode()+": "+getMessage());
            }
        }

        @Override
        public void onFailure(HttpException error, String msg) {

        }
    };
}
