/*
 * A DialogFragment that edits a date with up to three NumberPicker wheels (day, month, year), all
 * backed by one Calendar, mCalendar. Passing -1 for a field hides its wheel, and the confirm
 * button then reports -1 for that field. The factory methods store the date in the arguments and
 * call initialize. onCreate rebuilds the calendar when the system recreates the fragment and
 * restores any saved values, and onCreateView configures the wheels. Each wheel change writes its
 * field into mCalendar and then calls updateDate, which narrows the ranges and pushes the calendar
 * back into the wheels. setMaxDate and setYearRange only store limits, which updateDate and the
 * year listener apply later.
 */
package com.jalsalin.ui.views.datepicker;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jalsalin.R;

import java.util.Calendar;

/**
 * A dialog fragment for picking a year, month and day.
 * Use the {@link MonthPickerDialog#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MonthPickerDialog extends DialogFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener{
    private static final String TAG = "DatePickerDialog";
    /**
     * These are the Bundle keys shared by the arguments and the saved state; in the arguments, a
     * value of -1 hides that field's wheel.
     */
    static String ARG_YEAR = "YEAR";
    static String ARG_MONTH = "MONTH";
    static String ARG_DAY = "DAY";
    /**
     * Boolean argument key: when true, the year checkbox is shown and checked.
     */
    static String DISP_OPTION = "DISP_OPTION";

    /**
     * Receives the date on confirm; setOnMyDateSetListener replaces it.
     */
    private OnMyDateSetListener mCallBack;

    private NumberPicker mMonthPicker;
    private NumberPicker mDayPicker;
    private NumberPicker mYearPicker;
    /**
     * Two-digit labels for month indexes 0 to 11, from "01" to "12".
     */
    private String[] mMonthDisplay;
    private Context mContext;
    /**
     * Holds the date being edited: the wheel listeners write into it, and confirm and
     * onSaveInstanceState read from it.
     */
    private Calendar mCalendar;
    /**
     * Assigned only in onCreateView, so setTitle works only once the view exists.
     */
    private TextView title;

    /**
     * setMaxDate and setYearRange both write iMaxYear, so whichever is called last decides its
     * value.
     */
    int iMaxYear;
    int iMinYear;
    int iMaxMonth;
    int iMaxDay;

    /**
     * Set only by setMaxDate and never reset here; it switches updateDate to the branch that only
     * caps the year.
     */
    boolean bDateSet = false;
    /**
     * One-shot flag: the next updateDate without a max date applies iMinYear and iMaxYear, then
     * clears it.
     */
    boolean bYearSet = false;


    /**
     * month is the zero-based Calendar month; each field is -1 when its wheel is hidden.
     */
    public interface OnMyDateSetListener {
        void onMyDateSet(MonthPickerDialog dialog, int year, int month, int day);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment MonthPickerDialog.
     */
    public static MonthPickerDialog newInstance(OnMyDateSetListener callBack, int year, int monthOfYear, int dayOfMonth) {
        // The arguments keep the values so that a recreated fragment can rebuild its calendar,
        // while initialize sets up the calendar for this instance; DISP_OPTION false keeps the
        // year checkbox hidden.
        MonthPickerDialog dialog = new MonthPickerDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_YEAR, year);
        args.putInt(ARG_MONTH, monthOfYear);
        args.putInt(ARG_DAY, dayOfMonth);
		args.putBoolean(DISP_OPTION, false);
        dialog.setArguments(args);
        dialog.initialize(callBack, year, monthOfYear, dayOfMonth);
		Log.i("instan", "1");
        return dialog;
    }
	
	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment MonthPickerDialog.
	 */
	public static MonthPickerDialog newInstance(OnMyDateSetListener callBack, int year, int monthOfYear, int dayOfMonth, boolean yearOption) {
		// Same as the other factory method, except that yearOption true shows the year checkbox
		// checked.
		MonthPickerDialog dialog = new MonthPickerDialog();
		Bundle args = new Bundle();
		args.putInt(ARG_YEAR, year);
		args.putInt(ARG_MONTH, monthOfYear);
		args.putInt(ARG_DAY, dayOfMonth);
		args.putBoolean(DISP_OPTION, yearOption);
		dialog.setArguments(args);
		dialog.initialize(callBack, year, monthOfYear, dayOfMonth);
		Log.i("instan", "1");
		return dialog;
	}

    /**
     * clear() runs first so that fields passed as -1 keep the cleared calendar's defaults rather
     * than the current time.
     */
    public void initialize(OnMyDateSetListener callBack, int year, int monthOfYear, int dayOfMonth){
        mCallBack = callBack;
        mCalendar = Calendar.getInstance();
        mCalendar.clear();
        if (year != -1) mCalendar.set(Calendar.YEAR, year);
        if (monthOfYear != -1)  mCalendar.set(Calendar.MONTH, monthOfYear);
        if (dayOfMonth != -1)  mCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
    }

    /**
     * A fragment the system recreates has no calendar yet: it is set up from the arguments, with
     * the activity as the listener when it is one, and then from the saved state.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Log.i("create", "1");
        Activity activity = getActivity();
        if (mCalendar == null) {
            Bundle args = getArguments();
            initialize(activity instanceof OnMyDateSetListener ? (OnMyDateSetListener) activity : null,
                    args.getInt(ARG_YEAR), args.getInt(ARG_MONTH), args.getInt(ARG_DAY));
        }
        // Keeps the soft keyboard hidden while the dialog is showing.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // DialogFragment only honours setStyle before its dialog is created, which is why this
        // call is made in onCreate.
        setStyle(R.style.Picker, R.style.Picker);
		mContext = activity.getApplicationContext();
        initMonthDisplay();
        // Saved values are applied after initialize has cleared and filled the calendar, so the
        // last wheel positions override the arguments.
        if (savedInstanceState != null) {
            if (savedInstanceState.getInt(ARG_YEAR) != -1)  mCalendar.set(Calendar.YEAR, savedInstanceState.getInt(ARG_YEAR));
            if (savedInstanceState.getInt(ARG_MONTH) != -1)  mCalendar.set(Calendar.MONTH, savedInstanceState.getInt(ARG_MONTH));
            if (savedInstanceState.getInt(ARG_DAY) != -1)  mCalendar.set(Calendar.DAY_OF_MONTH, savedInstanceState.getInt(ARG_DAY));
        }
    }

    /**
     * Builds zero-padded labels; for example, index 0 becomes "01" and index 11 becomes "12".
     */
    private void initMonthDisplay() {
		mMonthDisplay = new String[12];
        for (int i = 0; i < 12; i++) {
            int month = i + 1;
            String label = "";
            if (month < 10) label += "0";
            label += month + "";
            mMonthDisplay[i] = label;
        }
    }

    /**
     * Saves the calendar fields under the same keys that onCreate reads back.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ARG_YEAR, mCalendar.get(Calendar.YEAR));
        outState.putInt(ARG_MONTH, mCalendar.get(Calendar.MONTH));
        outState.putInt(ARG_DAY, mCalendar.get(Calendar.DAY_OF_MONTH));
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		Log.i("onCreateView", "1");
        Log.d(TAG, "onCreateView: ");
        // A window feature has to be requested before any content is set, so the title bar is
        // dropped here, before the layout is inflated.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.month_picker, null);

        Bundle args = getArguments();
        final int year = args.getInt(ARG_YEAR);
        final int mon = args.getInt(ARG_MONTH);
        final int day = args.getInt(ARG_DAY);
		boolean dispOpt = args.getBoolean(DISP_OPTION);
		
		title = (TextView)view.findViewById(R.id.tv_dialog_title);

        mDayPicker = (NumberPicker) view.findViewById(R.id.date_day);
        mMonthPicker = (NumberPicker) view.findViewById(R.id.date_month);
        mYearPicker = (NumberPicker) view.findViewById(R.id.date_year);

        // Visibility comes from the original arguments, not from the calendar: -1 hides the wheel.
        mYearPicker.setVisibility(year == -1?View.GONE:View.VISIBLE);
        mMonthPicker.setVisibility(mon == -1?View.GONE:View.VISIBLE);
        mDayPicker.setVisibility(day == -1?View.GONE:View.VISIBLE);

        // 1 to 31 is only a starting range; the updateDate call at the end narrows it to the
        // actual length of the calendar's month.
        mDayPicker.setMinValue(1);
        mDayPicker.setMaxValue(31);
        mDayPicker.setValue(mCalendar.get(Calendar.DAY_OF_MONTH));
        mDayPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);

        // The month wheel uses Calendar's zero-based indexes with the "01" to "12" labels, so
        // value 1 shows "02", February.
        mMonthPicker.setMinValue(0);
        mMonthPicker.setMaxValue(11);
        mMonthPicker.setDisplayedValues(mMonthDisplay);
        mMonthPicker.setValue(mCalendar.get(Calendar.MONTH));

        // The year range is 1900 to 2100 until updateDate applies setMaxDate or setYearRange.
        mYearPicker.setMinValue(1900);
        mYearPicker.setMaxValue(2100);
        mYearPicker.setValue(mCalendar.get(Calendar.YEAR));

        mYearPicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {

            }
        });
        // Each listener writes its field into mCalendar before calling updateDate, so the day
        // range is computed from the new month; for example, January to February 2023 lowers the
        // day maximum to 28.
        mMonthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mCalendar.set(Calendar.MONTH, newVal);
                updateDate();
            }
        });
        mDayPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mCalendar.set(Calendar.DAY_OF_MONTH, newVal);
                updateDate();
            }
        });
        // Unlike the other listeners, this one also applies the max-date caps after updateDate,
        // because updateDate's max-date branch only limits the year.
        mYearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mCalendar.set(Calendar.YEAR, newVal);
                updateDate();
                if (bDateSet) {
                    // With a max date set, the max year caps month and day at the max date, in the
                    // pickers and the calendar alike. Other years allow all 12 months and the
                    // month's actual day count, and keep the chosen month and day.
                    if (newVal == iMaxYear) {
                        mMonthPicker.setMaxValue(iMaxMonth);
                        mDayPicker.setMaxValue(iMaxDay);
                        mCalendar.set(Calendar.MONTH, Math.min(mCalendar.get(Calendar.MONTH), iMaxMonth));
                        mCalendar.set(Calendar.DAY_OF_MONTH, Math.min(mCalendar.get(Calendar.DAY_OF_MONTH), iMaxDay));
                    } else {
                        mMonthPicker.setMaxValue(11);
                        mDayPicker.setMaxValue(mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
                    }
                }
            }
        });
		// The checkbox shows or hides the year wheel through onCheckedChanged; its listener is
		// attached before setChecked so that the initial state goes through the same path.
		CheckBox checkbox = (CheckBox)view.findViewById(R.id.cb_dialog);
		checkbox.setOnCheckedChangeListener(this);

		if (dispOpt) {
            checkbox.setVisibility(View.VISIBLE);
			checkbox.setChecked(true);
		}
		else {
            checkbox.setVisibility(View.GONE);
		}
		
		Button confirm = (Button)view.findViewById(R.id.btn_dialog_confirm);
		Button cancel = (Button)view.findViewById(R.id.btn_dialog_cancel);		
		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// isShown decides the reported values, so a hidden wheel reports -1 even though
				// mCalendar still holds a value for that field.
				mCallBack.onMyDateSet(MonthPickerDialog.this,
                        mYearPicker.isShown() ? mCalendar.get(Calendar.YEAR) : -1,
                        mMonthPicker.isShown() ? mCalendar.get(Calendar.MONTH) : -1,
                        mDayPicker.isShown() ? mCalendar.get(Calendar.DAY_OF_MONTH) : -1);
				
				//선택한 날짜를 전달하고 다이얼로그가 소멸
				MonthPickerDialog.this.dismiss();
			}
		});
		
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				//다이얼로그가 소멸
				MonthPickerDialog.this.dismiss();
			}
		});


        // The initial call fits the day range to the calendar's month and applies any pending year
        // range before the dialog appears.
        updateDate();
       
        return view;
    }
	
	public void setTitle(String text) {
		title.setText(text);
	}

    /**
     * With a max date set, this method only caps the year wheel. Otherwise it fits the day range
     * to the month, applies a pending year range and writes the calendar back into all three
     * wheels.
     */
    private void updateDate() {
        if (bDateSet) {
            mYearPicker.setMaxValue(iMaxYear);
        } else {
            System.out.println("Month: " + mCalendar.get(Calendar.MONTH) + " Max: " + mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            // For the default Gregorian calendar the actual minimum day is 1.
            mDayPicker.setMinValue(mCalendar.getActualMinimum(Calendar.DAY_OF_MONTH));
            // Without a visible year there is nothing to check for a leap year, so February (month
            // 1) allows day 29. Otherwise the month's actual day count is the maximum.
            if (mYearPicker.isShown() == false && mCalendar.get(Calendar.MONTH) == 1) {
                mDayPicker.setMaxValue(29);
            } else {
                mDayPicker.setMaxValue(mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            }
            // The range is applied once and the flag is then cleared; another setYearRange call
            // sets it again.
            if (bYearSet) {
                bYearSet = false;
                mYearPicker.setMaxValue(iMaxYear);
                mYearPicker.setMinValue(iMinYear);
            }
            // Writing back matters because Calendar is lenient by default: January 31 moved to
            // February 2023 normalizes to March 3, and the wheels then show March 3.
            mDayPicker.setValue(mCalendar.get(Calendar.DAY_OF_MONTH));
            mMonthPicker.setValue(mCalendar.get(Calendar.MONTH));
            mYearPicker.setValue(mCalendar.get(Calendar.YEAR));
        }
    }

    // No-op hooks
    private void setCurrentView(int viewIndex) {}
    private void updateDisplay(boolean announce) {}
    public void setFirstDayOfWeek(int startOfWeek) {}

    /**
     * month is zero-based. This only stores the limit and sets bDateSet; the year minimum is left
     * unchanged.
     */
    public void setMaxDate(int year, int month, int day) {
        bDateSet = true;
        iMaxYear = year;
        iMaxMonth = month;
        iMaxDay = day;
    }

    /**
     * Stored only; the next updateDate without a max date applies it, and once setMaxDate is used
     * iMinYear is never applied.
     */
    public void setYearRange(int startYear, int endYear) {
        bYearSet = true;
        iMinYear = startYear;
        iMaxYear = endYear;
    }

    public void setOnMyDateSetListener(OnMyDateSetListener listener){
        mCallBack = listener;
    }

    public void onClick(View view) { }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            mYearPicker.setVisibility(View.VISIBLE);
            updateDate();
        } else {
            mYearPicker.setVisibility(View.GONE);
            updateDate();
        }
    }

    interface OnDateChangedListener {
        void onDateChanged();
    }
}
