/*
 * Shows one doneness level's title and target temperature with plus and minus buttons, built by
 * inflating view_doneness into this layout. Button clicks do not change the value themselves. They
 * compare the current temperature with the min or max and report it with an action code to the
 * listener, so the handler decides whether to call addTemperature, minusTemperature or
 * setTemperature. The stored temperature is an integer that setTemperature formats for display
 * according to the unit flag.
 */
package com.dravelor.bbq.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravelor.bbq.Common;
import com.dravelor.bbq.R;

public class DonenessTextView extends RelativeLayout {
	private TextView mTitleTextView;
	private TextView mTemperatureTextView;
	private TextView mUnitTextView;
	private Button mPlusButton;
	private Button mMinusButton;

	/**
	 * This unit flag controls both formatting and step size. setTemperatureUnitToCelsius sets it
	 * to false, and nothing in this class sets it back.
	 */
	private boolean isFahrenheit = true;
	private boolean isEnabled = true;
	/**
	 * Index into the doneness title string array, where -1 leaves the title untouched.
	 */
	private int type = -1;
	private int temperature = 170;

	private int mMaxValue = 212;
	private int mMinValue = 100;

	public static final int ACTION_MINUS = 0;
	public static final int ACTION_ADD = 1;

	public interface OnDonenessTextChangeListener {
		void onDonenessTextChange(int temperature, int action);
	}

	private OnDonenessTextChangeListener onTemperatureTextChangeListener;

	public DonenessTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Attributes are read before initView because initView uses type to pick the title. In the
		// layout editor, parsing is skipped and type stays -1.
		if (!isInEditMode()) {
			final TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.DonenessTextViewStyle);
			parseAttributes(ta);
		}
		initView();
	}

	public DonenessTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			final TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.DonenessTextViewStyle);
			parseAttributes(ta);
		}
		initView();
	}

	public DonenessTextView(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		// Inflated with no parent and then added as this layout's single child, taking over this
		// view's background.
		View inflate = View.inflate(getContext(), R.layout.view_doneness, null);
		inflate.setBackground(getBackground());
		mTitleTextView = (TextView) inflate.findViewById(R.id.title);
		mTemperatureTextView = (TextView) inflate.findViewById(R.id.temperature);
		mPlusButton = (Button) inflate.findViewById(R.id.plus);
		mMinusButton = (Button) inflate.findViewById(R.id.minus);
		mUnitTextView = (TextView) inflate.findViewById(R.id.unit);

		mPlusButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Compares the current value with the bound, whereas willLargerThanMaxValue tests
				// the value one step up.
				if (temperature < mMaxValue) {
					notifyAllTemperatureViews(ACTION_ADD);
				}
			}
		});

		mMinusButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (temperature > mMinValue) {
					notifyAllTemperatureViews(ACTION_MINUS);
				}
			}
		});

		addView(inflate);

		if (type != -1) {
			// type must be a valid index into this array. The title is only set here, so calling
			// setType after construction does not change it.
			String[] titleTexts = getContext().getResources().getStringArray(R.array.setting_doneness_level_type_text_array);
			mTitleTextView.setText(titleTexts[type]);
		}
	}

	private void parseAttributes(TypedArray a) {
		// When the attribute is absent, the fallback value is stored as the type.
		type = a.getInt(R.styleable.DonenessTextViewStyle_type, 200);

		a.recycle();
	}

	public OnDonenessTextChangeListener getOnTemperatureChangeListener() {
		return onTemperatureTextChangeListener;
	}

	public void setOnTemperatureChangeListener(OnDonenessTextChangeListener onTemperatureChangeListener) {
		this.onTemperatureTextChangeListener = onTemperatureChangeListener;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getTemperature() {
		return temperature;
	}

	/**
	 * In Fahrenheit mode the step is 1. Otherwise the value goes through Common.f2c, drops by one,
	 * comes back through Common.c2f and is rounded, so the stored scale stays the same while the
	 * step follows the shown unit. Nothing is stored here.
	 */
	public int getMinusTemperature() {
		int lowerTemperature = 0;

		if (isFahrenheit) {
			lowerTemperature = temperature - 1;
		} else {
			lowerTemperature = Math.round(Common.c2f(Common.f2c(temperature) - 1.0f));
		}

		return lowerTemperature;
	}

	public int getAddTemperature() {
		int higherTemperature = 0;

		if (isFahrenheit) {
			higherTemperature = temperature + 1;
		} else {
			higherTemperature = Math.round(Common.c2f(Common.f2c(temperature) + 1.0f));
		}

		return higherTemperature;
	}

	/**
	 * Looks one step ahead without changing state, using the same unit-dependent step as
	 * addTemperature and minusTemperature.
	 */
	public boolean willLargerThanMaxValue() {
		return getAddTemperature() > mMaxValue;
	}

	public boolean willSmallerThanMinValue() {
		return getMinusTemperature() < mMinValue;
	}

	/**
	 * Updates only the field; only setTemperature refreshes the text.
	 */
	public int minusTemperature() {
		this.temperature = getMinusTemperature();
		return temperature;
	}

	public int addTemperature() {
		this.temperature = getAddTemperature();
		return temperature;
	}

	/**
	 * Any value is accepted, because mMinValue and mMaxValue are not enforced here.
	 */
	public void setTemperature(int temperature) {
		this.temperature = temperature;
		mTemperatureTextView.setText(Common.generateDisplayTemperatureString(temperature, isFahrenheit));

		// 32767 marks a disabled probe
		if (temperature == 32767) {
			// Once disabled, the flag is not set back to true in this class, and the hidden views
			// are not shown again.
			isEnabled = false;
			disableDonenessSettings();
		}
	}

	public void setTemperatureUnitToCelsius(String unit) {
		isFahrenheit = false;
		mUnitTextView.setText(unit);
	}

	private void disableDonenessSettings() {

		mTemperatureTextView.setVisibility(INVISIBLE);
		mPlusButton.setVisibility(INVISIBLE);
		mMinusButton.setVisibility(INVISIBLE);
		mUnitTextView.setVisibility(INVISIBLE);
	}

	/**
	 * Reports the current, unchanged temperature, and the action tells the handler which way to
	 * step.
	 */
	public void notifyAllTemperatureViews(int action) {
		if (onTemperatureTextChangeListener != null) {
			onTemperatureTextChangeListener.onDonenessTextChange(temperature, action);
		}
	}

	public int getMaxValue() {
		return mMaxValue;
	}

	public void setMaxValue(int maxValue) {
		this.mMaxValue = maxValue;
	}

	public int getMinValue() {
		return mMinValue;
	}

	public void setMinValue(int minValue) {
		this.mMinValue = minValue;
	}

	/**
	 * Returns this view's own flag rather than the framework's enabled state, so setEnabled does
	 * not change the result.
	 */
	@Override
	public boolean isEnabled() {
		return isEnabled;
	}
}
