/*
 * Shows the user's activity and quality standing as two animated circular progress views with
 * ranking messages, and sends three entry views to the customer, note and card-scan screens, or to
 * login when the shared user is not logged in. A score-update request is sent from onCreate at
 * most once per day, with the time of the last one kept through DataPreference, and again on every
 * resume. The fragment is passed as the listener to each UserUpdateScoreHandler, and its
 * onFinished redraws the circles from their current values. The User is taken from the application
 * in onCreateView and then read by loadData and onClick, so both depend on the view having been
 * created.
 */
package com.jalsalin.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lidroid.xutils.BitmapUtils;
import com.jalsalin.DaqubaoApplication;
import com.jalsalin.R;
import com.jalsalin.interfaces.MyInterface;
import com.jalsalin.module.User;
import com.jalsalin.ui.activity.CustomerListActivity;
import com.jalsalin.ui.activity.LoginActivity;
import com.jalsalin.ui.activity.NameCardScanRes;
import com.jalsalin.ui.activity.NoteListActivity;
import com.jalsalin.ui.views.CircleImageView;
import com.jalsalin.ui.views.circleprogress.CircleProgressView;
import com.jalsalin.utils.DataPreference;
import com.jalsalin.utils.http.APIClient;
import com.jalsalin.utils.http.UserUpdateScoreHandler;

import java.util.Calendar;

import org.json.JSONException;

/**
 * A simple {@link Fragment} subclass. Use the
 * {@link RecordFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RecordFragment extends Fragment implements View.OnClickListener, MyInterface.OnQequestListener {
    /**
     * Circle for the active figures; loadData sets its text and animates its arc.
     */
    private CircleProgressView activeCircle;
    private CircleProgressView qualityCircle;

    private CircleImageView avatar;
    private TextView trueName;
    private TextView status;
    private TextView cerfitiedFlag;
    private TextView viewCount;
    private TextView shareCount;

    private TextView activeStatus;
    private TextView qualityStatus;
    private View logout;
    /**
     * The application's shared user, assigned in onCreateView and dereferenced without a null
     * check by loadData and onClick.
     */
    private User user;
    private BitmapUtils bitmapUtils;

    /**
     * Use this factory method to create a new instance of
     * this fragment. The parameters are not used.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment RecordFragment.
     */
    public static RecordFragment newInstance(String param1, String param2) {
        // Both arguments are ignored and no argument Bundle is attached.
        return new RecordFragment();
    }

    public RecordFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before any view exists, so the throttled request needs only the activity
        // context.
        updateScore();
    }

    private void updateScore() {
        long now = Calendar.getInstance().getTimeInMillis();
        DataPreference sp = new DataPreference(getActivity());
        // at most once a day: the stored time of the last update is compared with now
        // One day is 1000 * 60 * 60 * 24 = 86,400,000 ms, which still fits in an int.
        long lastUpdate = sp.getLastUpdateScoreTime();
        // A stored time of 0 counts as never updated. For example, a last update 25 hours ago
        // exceeds 24 hours, so the new time is saved and the request is sent.
        if(lastUpdate == 0 || (now - lastUpdate) > (1000 * 60 * 60 * 24)) {
            // The time is saved before the request, so a request that throws still uses up the
            // day.
            sp.saveLastUpdateScoreTime(now);
            try {
                APIClient.userUpdateScore(new UserUpdateScoreHandler(getActivity(), this));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_records, container, false);
        initView(view);
        user = DaqubaoApplication.getInstance().getUserObject();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing false makes the circles animate from zero each time the screen is shown again.
        loadData(false);
        try {
            // Sent on every resume in addition to the request from onCreate, so the first display
            // of a day triggers two requests.
            APIClient.userUpdateScore(new UserUpdateScoreHandler(getActivity(), this));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadData(boolean isUpdate) {
        String qualityRankText;
        String activeRankText;
        int value;
        if(user.isLogined()) {
            // A rank of 50 or more counts as ahead and is shown as it is. Below that the
            // complement is shown: rank 30 gives 100 − 30 = 70, so the behind message reads 70%.
            if (user.getQualityRank() >= 50) {
                qualityRankText = "恭喜，已超过 " + user.getQualityRank() + "% 的代理人";
            } else {
                value = 100 - user.getQualityRank();
                qualityRankText = "加油，已落后 " + value + "% 的代理人";
            }

            if (user.getActiveRank() >= 50) {
                activeRankText = "恭喜，已超过 " + user.getActiveRank() + "% 的代理人";
            } else {
                value = 100 - user.getActiveRank();
                activeRankText = "加油，已落后 " + value + "% 的代理人";
            }
            activeCircle.setText("" + user.getActiveValue());
            qualityCircle.setValue(user.getQualityValue());
            // On an update each animation starts from the circle's last value, so the arc moves on
            // from the old figure instead of restarting at zero.
            if(isUpdate) {
                activeCircle.setValueAnimated(activeCircle.getLastValue(), (float) user.getActiveRank(), 1000);
                qualityCircle.setValueAnimated(qualityCircle.getLastValue(), (float) user.getQualityValue(), 1000);
            } else {
                activeCircle.setValueAnimated((float) 0, (float) user.getActiveRank(), 1000);
                qualityCircle.setValueAnimated((float) 0, (float) user.getQualityValue(), 1000);
            }
            activeStatus.setText(activeRankText);
            qualityStatus.setText(qualityRankText);
        } else {
            // A logged-out user gets a prompt to log in, and both circles are animated to a fixed
            // 50.
            activeStatus.setText("登录查看你的战绩排名");
            qualityStatus.setText("登录查看你的战绩排名");
            qualityCircle.setValue(50);
            qualityCircle.setValueAnimated((float)0, (float) 50, 1000);
            activeCircle.setText("50");
            activeCircle.setValueAnimated((float)0, (float) 50, 1000);
        }


    }

    private void initView(View view) {
        activeCircle = (CircleProgressView) view.findViewById(R.id.circleView1);
        qualityCircle = (CircleProgressView) view.findViewById(R.id.circleView2);
        activeStatus = (TextView) view.findViewById(R.id.tv_active_status);
        qualityStatus = (TextView) view.findViewById(R.id.tv_quality_status);

        // All three entry views share onClick, which checks login before dispatching by view id.
        view.findViewById(R.id.view_goto_customerlist).setOnClickListener(this);
        view.findViewById(R.id.view_goto_records).setOnClickListener(this);
        view.findViewById(R.id.view_goto_scan).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Without login, any of the three views opens LoginActivity, whichever one was tapped.
        if(user.isLogined()){
            switch (v.getId()) {
                case R.id.view_goto_customerlist:
                    Intent intent = new Intent(getActivity(), CustomerListActivity.class);
                    startActivity(intent);
                    break;
                case R.id.view_goto_records:
                    intent = new Intent(getActivity(), NoteListActivity.class);
                    startActivity(intent);
                    break;
                case R.id.view_goto_scan:
                    intent = new Intent(getActivity(), NameCardScanRes.class);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        } else {
            Intent intent = new Intent(getActivity(), LoginActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onFinished() {
        // This fragment is the listener given to UserUpdateScoreHandler; passing true keeps the
        // current arcs as the animation start.
        loadData(true);
    }
}
