/*
 * Shows an instructions page in a WebView placed in the section's content area. The landscape page
 * is loaded only when the device is in landscape and the item has a landscape page path. Otherwise
 * the portrait page is loaded. Both local paths are built by appending the item's page path to the
 * local help files base URL, and they become an empty string when that page path is empty. Other
 * helpers build remote URLs from the user's instructions base URL, check connectivity, or read
 * area heights with a default.
 */
package com.dorrovia.android.itelmobile.metadata.view;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.metadata.layout.section.InstructionsSectionLayoutItem;
import com.dorrovia.android.itelmobile.utils.UIUtils;
import com.dorrovia.android.itelmobile.utils.cache.LocalFilesUtils;

public class InstructionsSectionLayoutItemView extends SectionLayoutItemView {

	/**
	 * Fallback area height used when the item gives no height string.
	 */
	private static final int DEFAULT_HEIGHT = 200;

	public InstructionsSectionLayoutItemView(Context context) {
		super(context);
	}

	public InstructionsSectionLayoutItem getInstructionsSectionLayoutItem() {
		return (InstructionsSectionLayoutItem) layoutItem;
	}

	@Override
	public View buildLayoutItemView() {
		View sectionView = buildSectionView();
		sectionContent = (ViewGroup) sectionView.findViewById(R.id.section_item_content);
		sectionContent.setBackgroundResource(R.drawable.rounded_rect_bg);

		// Prepare and set up the web view.
		WebView webView = new WebView(getContext());
		// The WebView is kept from taking focus.
		webView.setFocusable(false);
		// With a WebViewClient set, link navigation loads inside this WebView instead of being
		// handed to another app.
		webView.setWebViewClient(new WebViewClient());
		// For example, in landscape with an empty landscape page path, the portrait page is loaded
		// instead.
		if (isLandscape() && !TextUtils.isEmpty(getInstructionLandscapeLocalPath())) {
			webView.loadUrl(getInstructionLandscapeLocalPath());
		} else {
			webView.loadUrl(getInstructionLocalPath());
		}

		// The width fills the section and the height wraps the page, with a 4dp margin on each
		// side.
		LinearLayout.LayoutParams webViewLayoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		webViewLayoutParams.setMargins(
				UIUtils.dpToPx(getContext(), 4),
				UIUtils.dpToPx(getContext(), 4),
				UIUtils.dpToPx(getContext(), 4),
				UIUtils.dpToPx(getContext(), 4));
		webView.setLayoutParams(webViewLayoutParams);

		sectionContent.addView(webView);

		return sectionView;
	}

	private boolean isLandscape() {
		Configuration configuration = getContext().getResources().getConfiguration();
		return configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Reports reachability through the application's connectivity manager.
	 */
	private boolean isInternetConnectionReachable() {
		ItelApplication.from(getContext());
		return ItelApplication.getConnectivityManager().isInternetConnectionAvailable();
	}

	/**
	 * Returns the user's instructions base URL joined to the landscape page path, or an empty
	 * string when the base URL is empty.
	 */
	private String getInstructionLandscapePath() {
		String instructionBaseUrl = layoutItem.getUser().getInstructionsURL();
		return TextUtils.isEmpty(instructionBaseUrl) ? "" :
				instructionBaseUrl + getInstructionsSectionLayoutItem().getInstructionsLandscapePagePath();
	}

	private String getInstructionPath() {
		String instructionBaseUrl = layoutItem.getUser().getInstructionsURL();
		return TextUtils.isEmpty(instructionBaseUrl) ? "" :
				instructionBaseUrl + getInstructionsSectionLayoutItem().getInstructionsPagePath();
	}

	/**
	 * Returns the local help files base URL with the landscape page path appended, or an empty
	 * string when that path is empty.
	 */
	private String getInstructionLandscapeLocalPath() {
		String instructionLandscapePath = getInstructionsSectionLayoutItem().getInstructionsLandscapePagePath();
		if (!TextUtils.isEmpty(instructionLandscapePath)) {
			// Construct the full path under the local help files base directory.
			return new StringBuilder(LocalFilesUtils.getInstance().getLocalHelpFilesBaseDirUrlForWeb()).append(instructionLandscapePath).toString();
		}

		return "";
	}

	private String getInstructionLocalPath() {
		String instructionsPagePath = getInstructionsSectionLayoutItem().getInstructionsPagePath();
		if (!TextUtils.isEmpty(instructionsPagePath)) {
			// Construct the full path under the local help files base directory.
			return new StringBuilder(LocalFilesUtils.getInstance().getLocalHelpFilesBaseDirUrlForWeb()).append(instructionsPagePath).toString();
		}

		return "";
	}

	/**
	 * Parses the height string as an int and gives 200 when it is empty. A non-numeric string
	 * throws NumberFormatException.
	 */
	private int getInstructionAreaHeight() {
		String areaHeight = getInstructionsSectionLayoutItem().getInstructionsAreaHeight();
		return TextUtils.isEmpty(areaHeight) ? DEFAULT_HEIGHT : Integer.parseInt(areaHeight);
	}

	private int getInstructionLandscapeAreaHeight() {
		String areaHeight = getInstructionsSectionLayoutItem().getInstructionsLanscapeAreaHeight();
		return TextUtils.isEmpty(areaHeight) ? DEFAULT_HEIGHT : Integer.parseInt(areaHeight);
	}

}
