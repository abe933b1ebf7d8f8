/*
 * Keeps one validation result per screen, in screen order, and answers counting and navigation
 * queries over errors or questions. Queries either filter the list down to screens with any issues
 * or with failure reasons, or find a screen's position by equals and scan forward from there.
 * revalidateInputForScreen asks the injected validator again and overwrites that entry in place,
 * so the list passed to the constructor is shared and must support set. Subclasses supply the
 * issue type used when revalidating.
 */
package com.dorrovia.android.itelmobile.validation;

import com.dorrovia.android.itelmobile.metadata.Screen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class InputValidationController {
	protected final InputScreenValidation screenValidator;
	protected final List<ScreenInputValidationResult> screenInputValidationResults;

	protected InputValidationController(final InputScreenValidation screenValidator, final List<ScreenInputValidationResult> screenInputValidationResults) {
		this.screenValidator = screenValidator;
		this.screenInputValidationResults = screenInputValidationResults;
	}

	public abstract InputValidationIssueType getInputValidationIssueType();

	public int getNumberOfScreensWithValidationIssues() {
		final List<ScreenInputValidationResult> screenInputValidationResults = getResultsWithValidationIssues();

		return screenInputValidationResults.size();
	}

	public int getNumberOfScreensWithValidationFailureReasons() {
		final List<ScreenInputValidationResult> screenInputValidationResults = getResultsWithValidationFailureReasons();

		return screenInputValidationResults.size();
	}

	/**
	 * The index counts only screens that have issues, not positions in the full list, so index 1
	 * is the second such screen; an index at or past that count throws IllegalArgumentException.
	 */
	public InputValidationScreenDescriptor getScreenWithValidationIssuesAtIndex(final int index) {
		final List<ScreenInputValidationResult> screenInputValidationResults = getResultsWithValidationIssues();

		if (index >= screenInputValidationResults.size()) {
			throw new IllegalArgumentException("Invalid screen index");
		}

		return screenInputValidationResults.get(index).getScreen();
	}

	/**
	 * Same as the issues variant, but indexes only screens that have at least one failure reason.
	 */
	public InputValidationScreenDescriptor getScreenWithValidationFailureReasonsAtIndex(final int index) {
		final List<ScreenInputValidationResult> screenInputValidationResults = getResultsWithValidationFailureReasons();

		if (index >= screenInputValidationResults.size()) {
			throw new IllegalArgumentException("Invalid screen index");
		}

		return screenInputValidationResults.get(index).getScreen();
	}

	/**
	 * Looks the screen up in the full list, so a known screen without issues returns its stored
	 * list, which is null for a succeeded result; an unknown or null screen also yields null.
	 */
	public List<InputValidationIssue> getInputValidationIssuesForScreen(final InputValidationScreenDescriptor screen) {
		final List<InputValidationIssue> screenInputValidationIssues;
		final int screenIndex = indexOfScreen(screen);

		if (screenIndex != -1) {
			screenInputValidationIssues = screenInputValidationResults.get(screenIndex).getValidationIssues();
		}
		else {
			screenInputValidationIssues = null;
		}

		return screenInputValidationIssues;
	}

	/**
	 * Uses the no-argument getValidationFailureReasons, which leaves out questions with answer
	 * type "None"; an unknown screen yields null rather than an empty list.
	 */
	public List<InputValidationIssue> getInputValidationFailureReasonsForScreen(final InputValidationScreenDescriptor screen) {
		final List<InputValidationIssue> screenInputValidationFailureReasons;
		final int screenIndex = indexOfScreen(screen);

		if (screenIndex != -1) {
			screenInputValidationFailureReasons = screenInputValidationResults.get(screenIndex).getValidationFailureReasons();
		}
		else {
			screenInputValidationFailureReasons = null;
		}

		return screenInputValidationFailureReasons;
	}

	/**
	 * Sums the issue-list sizes of the screens that have issues; screens without issues add
	 * nothing.
	 */
	public int getNumberOfValidationIssues() {
		int numberOfIssues = 0;
		final List<ScreenInputValidationResult> screenInputValidationResults = getResultsWithValidationIssues();

		for (final ScreenInputValidationResult validationResult: screenInputValidationResults) {
			numberOfIssues += validationResult.getValidationIssues().size();
		}

		return numberOfIssues;
	}
	
	/**
	 * Locks as answered every question with answer type "None" on screens that have issues.
	 */
	public void setNoneQuestionsAsAnswered()
	{
		final List<ScreenInputValidationResult> screenInputValidationResults = getResultsWithValidationIssues();

		for (final ScreenInputValidationResult validationResult: screenInputValidationResults) 
		{
			validationResult.setAnsweredToNoneQuestions();
		}
	}
	
	/**
	 * Iterating screens with any issues covers every screen that can hold failure reasons. The
	 * flag decides whether "None" questions count: one failing error plus one failing "None"
	 * question gives 2 with true and 1 with false.
	 */
	public int getNumberOfValidationOnlyFailureReasons(boolean countNoneQuestions) {
		int numberOfFailureReasons = 0;
		final List<ScreenInputValidationResult> screenInputValidationResults = getResultsWithValidationIssues();

		for (final ScreenInputValidationResult validationResult: screenInputValidationResults) {
			numberOfFailureReasons += validationResult.getValidationFailureReasons(countNoneQuestions).size();
		}

		return numberOfFailureReasons;
	}
	
	/**
	 * Counts "None" questions too, unlike getInputValidationFailureReasonsForScreen.
	 */
	public int getNumberOfValidationFailureReasons() {
		return (getNumberOfValidationOnlyFailureReasons(true));
	}

	public InputValidationScreenDescriptor getFirstScreenWithValidationIssues() {
		final List<ScreenInputValidationResult> screenInputValidationResults = getResultsWithValidationIssues();

		return screenInputValidationResults.isEmpty() ? null : screenInputValidationResults.get(0).getScreen();
	}

	public InputValidationScreenDescriptor getFirstScreenWithValidationFailureReasons() {
		final List<ScreenInputValidationResult> screenInputValidationResults = getResultsWithValidationFailureReasons();

		return screenInputValidationResults.isEmpty() ? null : screenInputValidationResults.get(0).getScreen();
	}

	/**
	 * Scans forward from the position after the current screen in the full list, with no
	 * wrap-around; returns null when the current screen is unknown or no later screen has issues.
	 */
	public InputValidationScreenDescriptor getNextScreenWithValidationIssuesForScreen(final InputValidationScreenDescriptor currentScreen) {
		InputValidationScreenDescriptor nextScreen = null;
		final int currentScreenIndex = indexOfScreen(currentScreen);

		if (currentScreenIndex != -1) {
			final int screenInputValidationResultsSize = screenInputValidationResults.size();

			for (int i = currentScreenIndex + 1; i < screenInputValidationResultsSize; ++i) {
				final ScreenInputValidationResult validationErrors = screenInputValidationResults.get(i);

				if (validationErrors.hasValidationIssues()) {
					nextScreen = validationErrors.getScreen();
					break;
				}
			}
		}

		return nextScreen;
	}

	public InputValidationScreenDescriptor getNextScreenWithValidationFailureReasonsForScreen(final InputValidationScreenDescriptor currentScreen) {
		InputValidationScreenDescriptor nextScreen = null;
		final int currentScreenIndex = indexOfScreen(currentScreen);

		if (currentScreenIndex != -1) {
			final int screenInputValidationResultsSize = screenInputValidationResults.size();

			for (int i = currentScreenIndex + 1; i < screenInputValidationResultsSize; ++i) {
				final ScreenInputValidationResult validationErrors = screenInputValidationResults.get(i);
				final Screen screen = validationErrors.getScreen().getScreen();

				// A later screen qualifies only if it has a failure reason and either has no
				// Screen metadata or its Screen is visible, so hidden screens are skipped.
				if (validationErrors.hasValidationFailureReasons() && (screen != null && screen.isVisible() || screen == null)) {
					nextScreen = validationErrors.getScreen();
					break;
				}
			}
		}

		return nextScreen;
	}

	public List<InputValidationIssue> revalidateInputForScreen(final InputValidationScreenDescriptor screen) {
		final List<InputValidationIssue> result;
		final int screenIndex = indexOfScreen(screen);

		if (screenIndex != -1) {
			// The new result replaces the old one at the same index, keeping screen order; the
			// returned issues are null when the screen now passes, since succeeded results hold no
			// list.
			final ScreenInputValidationResult screenInputValidationResult = screenValidator.validateInputForScreen(screen, getInputValidationIssueType());

			screenInputValidationResults.set(screenIndex, screenInputValidationResult);
			result = screenInputValidationResult.getValidationIssues();
		}
		else {
			result = null;
		}

		return result;
	}

	/**
	 * Returns the first position whose descriptor equals the given one, or -1 for a null or absent
	 * screen; if a screen appears twice, the earlier entry wins.
	 */
	protected int indexOfScreen(final InputValidationScreenDescriptor screen) {
		int index = -1;

		if (screen != null) {
			final int validationErrorsCount = screenInputValidationResults.size();

			for (int i = 0; i < validationErrorsCount; ++i) {
				final ScreenInputValidationResult screenErrors = screenInputValidationResults.get(i);

				if (screen.equals(screenErrors.getScreen())) {
					index = i;
					break;
				}
			}
		}

		return index;
	}

	/**
	 * Builds a new filtered list on every call, so counts and indices reflect the shared list at
	 * that moment; a null shared list gives an empty immutable list.
	 */
	protected List<ScreenInputValidationResult> getResultsWithValidationIssues() {
		final List<ScreenInputValidationResult> filteredResults;

		if (screenInputValidationResults != null) {
			filteredResults = new ArrayList<ScreenInputValidationResult>(screenInputValidationResults.size());

			for (final ScreenInputValidationResult validationResult: screenInputValidationResults) {
				if (validationResult.hasValidationIssues()) {
					validationResult.getValidationIssues();
					
					filteredResults.add(validationResult);
				}
			}
		}
		else {
			filteredResults = Collections.emptyList();
		}

		return filteredResults;
	}

	protected List<ScreenInputValidationResult> getResultsWithValidationFailureReasons() {
		final List<ScreenInputValidationResult> filteredResults;

		if (screenInputValidationResults != null) {
			filteredResults = new ArrayList<ScreenInputValidationResult>(screenInputValidationResults.size());

			for (final ScreenInputValidationResult validationResult: screenInputValidationResults) {
				if (validationResult.hasValidationFailureReasons()) {
					filteredResults.add(validationResult);
				}
			}
		}
		else {
			filteredResults = Collections.emptyList();
		}

		return filteredResults;
	}
}
