/*
 * Pairs a screen descriptor with its issue list in two final fields; succeeded stores no list and
 * failed stores the given one. An issue is treated as a question when its class name contains
 * "Question". Questions whose answer type is "None" need no answer: they can be locked as answered
 * and can be left out of failure reasons.
 */
package com.dorrovia.android.itelmobile.validation;

import com.dorrovia.android.itelmobile.questions.Question;

import java.util.LinkedList;
import java.util.List;

public class ScreenInputValidationResult {
	private final InputValidationScreenDescriptor screen;
	private final List<InputValidationIssue> validationIssues;

	private ScreenInputValidationResult(final InputValidationScreenDescriptor screen, final List<InputValidationIssue> validationIssues) {
		this.screen = screen;
		this.validationIssues = validationIssues;
	}

	/**
	 * A null list from succeeded and an empty list from failed both count as no issues.
	 */
	public boolean hasValidationIssues() {
		return validationIssues != null && !validationIssues.isEmpty();
	}
	
	/**
	 * Returns as soon as any issue is a failure reason.
	 */
	public boolean hasValidationFailureReasons() {
		if (hasValidationIssues()) {
			for (final InputValidationIssue issue: validationIssues) {
				if (issue.isValidationFailureReason()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Leaves non-question issues untouched, and sets the lock on every matching question whether
	 * or not it is a failure reason.
	 */
	public void setAnsweredToNoneQuestions()
	{
		if (validationIssues != null) {
			for (final InputValidationIssue issue: validationIssues) 
			{
				if (issue != null && issue.getClass().getName().contains("Question"))
				{
					// it is a question, so we will have to test it with its specific question characteristics
					final Question question = (Question)issue;
					
					if (question != null && question.answerType().equals("None"))
		    		{
						// No answer required
						question.setLockAnswered(true);
		    		}
				}
			}
		}
	}
	
	public List<InputValidationIssue> getValidationIssues() {
		return validationIssues;
	}

	public List<InputValidationIssue> getValidationFailureReasons() {
		return getValidationFailureReasons(false);
	}
	
	/**
	 * Always returns a new list, which is empty when there are no issues; with a failing error A,
	 * a failing "None" question B and a non-failing C, false gives [A] and true gives [A, B].
	 */
	public List<InputValidationIssue> getValidationFailureReasons(boolean alsoReturnNoneQuestion) {
		List<InputValidationIssue> validationFailureReasons;

		validationFailureReasons = new LinkedList<InputValidationIssue>();
		if (validationIssues != null) {
			for (final InputValidationIssue issue: validationIssues) {
				
				//Check the answerType of the question object
				Question question = null;
				if (issue != null && issue.getClass().getName().contains("Question"))
				{
					// it is a question, so we will have to test it with its specific question characteristics
					question = (Question)issue; 
				}
				
				if (!alsoReturnNoneQuestion)
				{
					if (((issue.isValidationFailureReason() && question == null) ||
							(issue.isValidationFailureReason() && question != null && !question.answerType().equals("None")))) {
						
						validationFailureReasons.add(issue);
					}	
				}
				else
				{
					if (issue.isValidationFailureReason()) {
						
						validationFailureReasons.add(issue);
					}
				}
			}
		}

		return validationFailureReasons;
	}
	
	public InputValidationScreenDescriptor getScreen() {
		return screen;
	}

	public static ScreenInputValidationResult succeeded(final InputValidationScreenDescriptor screen) {
		return new ScreenInputValidationResult(screen, null);
	}

	public static ScreenInputValidationResult failed(final InputValidationScreenDescriptor screen, final List<InputValidationIssue> validationIssues) {
		return new ScreenInputValidationResult(screen, validationIssues);
	}
}
