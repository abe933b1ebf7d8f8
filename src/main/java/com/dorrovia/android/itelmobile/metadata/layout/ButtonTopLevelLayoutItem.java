/*
 * Describes a button that comes from layout JSON through Gson. The label, icon, button type and
 * alignment are read from the serialized fields, and getItemView passes the item to a
 * ButtonTopLevelLayoutItemView for drawing. Visibility starts with the inherited checks (user
 * restriction list and visibleIf condition). Only when those pass does it narrow the result by
 * button type against the current sample test. ADDITIONAL_PHOTOS and a null button type keep the
 * inherited result.
 */
package com.dorrovia.android.itelmobile.metadata.layout;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.dorrovia.android.itelmobile.metadata.view.ButtonTopLevelLayoutItemView;
import com.dorrovia.android.itelmobile.metadata.view.LayoutItemView;

import java.io.Serializable;

public class ButtonTopLevelLayoutItem extends TopLevelLayoutItem implements Serializable {
    
    private static final long serialVersionUID = 9042325169342102157L;

    public static enum ButtonAlignment {

        @SerializedName("Left")
        LEFT("Left"),

        @SerializedName("Center")
        CENTER("Center"),

        @SerializedName("Right")
        RIGHT("Right");

        /**
         * Linear scan with exact, case-sensitive matching, so "Center" gives CENTER while "center"
         * or null gives null.
         */
        public static final ButtonAlignment forName(String name) {
            for (ButtonAlignment a : ButtonAlignment.values()) {
                if (a.name.equals(name)) {
                    return a;
                }
            }
            return null;
        }

        public final String name;

        private ButtonAlignment(String name) {
            this.name = name;
        }
    }

    public static enum ButtonType {

        @SerializedName("MeasurementsWizard")
        MEASUREMENTS_WIZARD("MeasurementsWizard"),

        @SerializedName("ReportView")
        VIEW_REPORT("ReportView"),

        @SerializedName("AdditionalPhotos")
        ADDITIONAL_PHOTOS("AdditionalPhotos"),

        @SerializedName("Submit")
        SUBMIT("Submit"),
        
        @SerializedName("Questions")
        QUESTIONS("Questions"),

        @SerializedName("Re-Pay")
        REPAY("Re-Pay");

        /**
         * Same lookup as ButtonAlignment.forName: "Re-Pay" gives REPAY, but "Repay" gives null.
         */
        public static final ButtonType forName(String name) {
            for (ButtonType b : ButtonType.values()) {
                if (b.name.equals(name)) {
                    return b;
                }
            }
            return null;
        }

        public final String name;

        private ButtonType(String name) {
            this.name = name;
        }
    }

    @SerializedName("label")
    private String label;

    @SerializedName("buttonType")
    private ButtonType buttonType;

    @SerializedName("icon")
    private String icon;

    @SerializedName("alignment")
    private ButtonAlignment alignment;

    public String getLabel() {
        return label;
    }

    public ButtonType getButtonType() {
        return buttonType;
    }

    public String getIcon() {
        return icon;
    }

    public ButtonAlignment getAlignment() {
        return alignment;
    }

    /**
     * Builds a new view on each call and binds this item to it, so the view reads label, icon and
     * type from here.
     */
    @Override
    public LayoutItemView getItemView(Context context) {
        LayoutItemView view = new ButtonTopLevelLayoutItemView(context);
        view.setLayoutItem(this);
        return view;
    }


    /**
     * The type-specific checks apply only when the inherited result is true, so a restricted item
     * or a false visibleIf condition hides the button whatever its type.
     */
    @Override
    public boolean isVisible() {
        // Evaluate visibilityCondition
        boolean res = super.isVisible();
        if (res) {
            if (buttonType == ButtonType.SUBMIT) {
                // Submit is offered only while the sample test is still editable.
                res = getSampleTest().isEditable();
            } else if (buttonType == ButtonType.MEASUREMENTS_WIZARD) {
                // The wizard and the report button are exact opposites: with a report available
                // only VIEW_REPORT shows, otherwise only MEASUREMENTS_WIZARD shows.
                res = !getSampleTest().isReportAvailable();
            } else if (buttonType == ButtonType.VIEW_REPORT) {
                res = getSampleTest().isReportAvailable();
            }
            else if (buttonType == ButtonType.QUESTIONS) {
                res = getSampleTest().hasQuestions();
            }
            else if (buttonType == ButtonType.REPAY) {
                // The status comparison ignores case, so "paymentfailed" also shows the re-pay
                // button.
                res = getSampleTest().getSampleStatus().equalsIgnoreCase("PaymentFailed");
            }
        }
        return res;
    }
}
