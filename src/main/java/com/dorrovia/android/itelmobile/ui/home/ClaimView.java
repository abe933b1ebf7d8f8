/*
 * Renders one claim as a number label followed by a vertical list of its sample tests. Each row
 * shows the sample type and status, looked up in dictionaries, and an icon chosen by status.
 * setClaimId is the entry point: it resets the view, works out a cut-off date from the user's
 * history setting or a dictionary default, loads the claim with that date, and rebuilds the rows.
 * Each row carries its sample id as a tag, and one shared click listener forwards that id to the
 * registered OnSampleTestClickedListener.
 */
package com.dorrovia.android.itelmobile.ui.home;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.dict.DictionaryData;
import com.dorrovia.android.itelmobile.dict.DictionaryDataItem;
import com.dorrovia.android.itelmobile.model.Claim;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.model.User;
import com.dorrovia.android.itelmobile.util.log.ItelLogger;
import com.dorrovia.android.itelmobile.utils.UIUtils;

import java.util.Date;
import java.util.List;

public class ClaimView extends LinearLayout
{
	private static final ItelLogger log = ItelLogger.getLogger();

	/**
	 * Receives sample clicks; it may stay null, in which case clicks are ignored.
	 */
	private OnSampleTestClickedListener sampleTestClickListener;

	/**
	 * Fetched once in init and left null in edit mode; the display helpers look up keys in the
	 * type and status dictionaries, while setClaimId reads the day count from the activity
	 * dictionary.
	 */
	private DictionaryData sampleTypeDictionary;
	private DictionaryData sampleStatusDictionary;
	private DictionaryData activityDaysDict;

	private long claimId;
	private Claim claim;
	private TextView claimNumberTextView;
	private ViewGroup samplesContainer;
	private AsyncTask<Long, Void, Claim> loadClaimTask;

	/**
	 * One listener instance is shared by every sample row; this works because each row stores its
	 * own id as its tag in getSampleTestView.
	 */
	private final View.OnClickListener sampleViewClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The tag is read back as a Long, so getSampleTestView must keep tagging rows with the
			// boxed id.
			Long sampleId = (Long)v.getTag();

			if(sampleTestClickListener != null)
			{
				sampleTestClickListener.onSampleTestClicked(sampleId);
			}
		}
	};

	public static interface OnSampleTestClickedListener
	{
		public void onSampleTestClicked(long sampleId);
	}

	public ClaimView(Context context)
	{
		super(context);
		init();
	}

	public ClaimView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public void setOnSampleTestClickedListener(OnSampleTestClickedListener listener)
	{
		this.sampleTestClickListener = listener;
	}

	/**
	 * Called from both constructors. Inflating with this as parent attaches the layout's children
	 * directly to this view before the label and container are looked up.
	 */
	private void init()
	{
		View root = LayoutInflater.from(getContext()).inflate(R.layout.claim_samples_view, this);
		claimNumberTextView = (TextView) root.findViewById(R.id.claim_samples_view_claim_number_text_view);
		samplesContainer = (ViewGroup) root.findViewById(R.id.claim_samples_view_samples_container);

		// The layout editor has no running application, so the dictionaries are not fetched there.
		if(!isInEditMode())
		{
			sampleTypeDictionary = ItelApplication.getDictionaryDataProvider().getDictionaryData("Mobile_SampleType");
			sampleStatusDictionary = ItelApplication.getDictionaryDataProvider().getDictionaryData("SampleStatus");
			activityDaysDict = ItelApplication.getDictionaryDataProvider().getDictionaryData("Activity");
		}
	}

	/**
	 * Clears the label and rows first so content from a previously bound claim is not left on
	 * screen while the new one is built.
	 */
	public void setClaimId(long claimId)
	{
		this.claimId = claimId;
		clearClaimData();

		if(loadClaimTask != null)
		{
			loadClaimTask.cancel(true);
		}

		// выясним сколько дней показывать сэмплы пользователю
		// сначала смотрим - возожно есть данные в настройках
		// иначе возьмём по умолчанию из справочников
		User usr = ItelApplication.getUserProfile().getUser();
		String activityDaysStr = null;

		// A non-empty user setting is used as a key into the activity dictionary; a key the
		// dictionary lacks yields null and falls through to the default.
		if(!TextUtils.isEmpty(usr.getHistoryActivityDays()))
		{
			activityDaysStr = this.activityDaysDict.getDictionaryValueForKey(usr.getHistoryActivityDays());
		}

		// The default day count is the dictionary value under key "3"; whichever value is used
		// must parse as a whole number, or Long.parseLong throws.
		if(activityDaysStr == null)
		{
			activityDaysStr = this.activityDaysDict.getDictionaryValueForKey("3");
		}

		// длительность активности в милисекундах
		long activityLength = Long.parseLong(activityDaysStr) * 24 * 60 * 60 * 1000;
		// Example: a dictionary value of "7" gives 7 * 24 * 60 * 60 * 1000 = 604800000 ms, so the
		// limit date is exactly seven days before now, and that limit is passed to the load.
		Date limitDate = new Date(new Date().getTime() - activityLength);

		Claim claim = Claim.loadWithoutRecipients(getContext(), claimId, limitDate);
		setClaim(claim);
	}

	private void setClaim(Claim claim)
	{
		this.claim = claim;
		setupClaim(claim);
	}

	/**
	 * Replaces any existing rows with one row per sample test returned by the claim's filtered,
	 * date-sorted list; an empty or null list leaves only the claim number.
	 */
	private void setupClaim(Claim claim)
	{
		claimNumberTextView.setText(claim.makeClaimNumberString());
		samplesContainer.removeAllViews();
		View lastDivider = null;
		List<SampleTest> sampleTests = claim.getFilteredSampleTestsSortedByDate();

		if(sampleTests != null && !sampleTests.isEmpty())
		{
			for(SampleTest sampleTest : sampleTests)
			{
				View view = getSampleTestView(sampleTest);
				view.setOnClickListener(sampleViewClickListener);
				samplesContainer.addView(view);

				// A divider follows every row and the last one is removed below. For example,
				// three samples add three dividers and keep two, so dividers appear only between
				// rows.
				lastDivider = new View(getContext());
				lastDivider.setBackgroundResource(R.drawable.divider_horizontal_inputs);
				// One dp tall, converted to pixels, full width with a 5 dp inset on each side.
				LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, UIUtils.dpToPx(getContext(), 1));
				lp.leftMargin = UIUtils.dpToPx(getContext(), 5);
				lp.rightMargin = UIUtils.dpToPx(getContext(), 5);
				lastDivider.setLayoutParams(lp);
				samplesContainer.addView(lastDivider);
			}

			if(lastDivider != null)
			{
				// remove last divider
				samplesContainer.removeView(lastDivider);
			}
		}
	}

	private void clearClaimData()
	{
		// Placeholder label shown until setupClaim writes the real claim number.
		claimNumberTextView.setText("Claim #");
		clearSamplesListView();
	}

	private void clearSamplesListView()
	{
		samplesContainer.clearFocus();
		samplesContainer.removeAllViews();
	}

	private View getSampleTestView(SampleTest sampleTest)
	{
		// Inflated without a parent, so the row takes the container's default layout params when
		// setupClaim adds it.
		View root = LayoutInflater.from(getContext()).inflate(R.layout.claim_sample_view, null);
		ImageView stateImageView = (ImageView)root.findViewById(R.id.claim_sample_icon_image_view);
		TextView sampleInfoTextView = (TextView)root.findViewById(R.id.claim_sample_title_text_view);
		ImageView pendingImageView = (ImageView)root.findViewById(R.id.claim_sample_pending_image_view);

		String name = makeSampleTitleString(sampleTest);
		String status = makeSampleStatusDisplayString(sampleTest.getSampleStatus());
		sampleInfoTextView.setText(name + " - " + status);

		// The status key picks the icon: "Sent" and "Questions" each get their own icon, and every
		// other status gets the generic one.
		if("Sent".equals(sampleTest.getSampleStatus()))
		{
			stateImageView.setImageResource(R.drawable.icon_blue_mail);
		}
		else if("Questions".equals(sampleTest.getSampleStatus()))
		{
			stateImageView.setImageResource(R.drawable.icon_blue_question);
		}
		else
		{
			stateImageView.setImageResource(R.drawable.icon_blue_gadget);
		}

		// The pending marker is an extra indicator beside the main icon; for other statuses it is
		// collapsed with GONE.
		if("Pending".equals(sampleTest.getSampleStatus()))
		{
			pendingImageView.setVisibility(View.VISIBLE);
		}
		else
		{
			pendingImageView.setVisibility(View.GONE);
		}

		// The shared click listener hands this id to the registered listener.
		root.setTag(sampleTest.getId());
		return root;
	}

	private String makeSampleTitleString(SampleTest sample)
	{
		String sampleName;

		// A sample without a type is labelled "Not specified" instead of being passed to the
		// lookup, which rejects null.
		if(sample.getSampleType() != null)
		{
			sampleName = makeSampleTypeDisplayString(sample.getSampleType());
		}
		else
		{
			sampleName = "Not specified";
		}

		return sampleName;
	}

	/**
	 * Scans the sample type dictionary in order and returns the value of the first item whose key
	 * equals the argument, or null when none matches.
	 */
	private String makeSampleTypeDisplayString(String sampleTypeKey)
	{
		if(sampleTypeKey == null)
			throw new IllegalArgumentException("sampleTypeKey shouldn't be null");

		String sampleTypeValue = null;
		List<DictionaryDataItem> items = sampleTypeDictionary.getDictionaryItems();
		int size = items.size();

		for(int i = 0; i < size; i++)
		{
			DictionaryDataItem item = items.get(i);

			if(sampleTypeKey.equals(item.getItemKey()))
			{
				sampleTypeValue = item.getItemValue();
				break;
			}
		}

		return sampleTypeValue;
	}

	/**
	 * Same first-match scan over the status dictionary; a null status throws, so every sample
	 * shown must carry a status.
	 */
	private String makeSampleStatusDisplayString(String sampleStatus)
	{
		if(sampleStatus == null)
			throw new IllegalArgumentException("sampleStatusKey shouldn't be null");

		String value = null;
		List<DictionaryDataItem> items = sampleStatusDictionary.getDictionaryItems();
		int size = items.size();

		for(int i = 0; i < size; i++)
		{
			DictionaryDataItem item = items.get(i);

			if(sampleStatus.equals(item.getItemKey()))
			{
				value = item.getItemValue();
				break;
			}
		}

		return value;
	}
}
