package com.dorrovia.android.itelmobile.model;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.questions.Question;

import java.util.List;

/** 
 * Class for getting sample test questions returned 
 * as a dictionary of (sample test id: questions in the test). 
 */
class SampleQuestions {
    /**
     * Gson maps the "Key" and "Value" of each dictionary entry onto these fields. The no-argument
     * constructor is there for Gson.
     */
    public static final String KEY = "Key";
	public static final String VALUE = "Value";
			
	@SerializedName(KEY)
	private String sampleTestId;
	
	@SerializedName(VALUE)
	private List<Question> questions;
	
	public SampleQuestions() {}

    public SampleQuestions(String sampleTestId, List<Question> questions) {
		this.sampleTestId = sampleTestId;
		this.questions = questions;
	}

	public String getSampleTestId() {
		return sampleTestId;
	}

	public List<Question> getQuestions() {
		return questions;
	}
}
