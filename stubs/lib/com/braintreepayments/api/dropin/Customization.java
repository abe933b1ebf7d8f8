/*
 * Stand-in for the Braintree drop-in's Customization, which no registry serves here: the texts the
 * payment screen would show, passed to it as an intent extra.
 */
package com.braintreepayments.api.dropin;

import java.io.Serializable;

public class Customization implements Serializable {

    private final String primaryDescription;
    private final String amount;
    private final String submitButtonText;

    private Customization(CustomizationBuilder builder) {
        primaryDescription = builder.primaryDescription;
        amount = builder.amount;
        submitButtonText = builder.submitButtonText;
    }

    public static class CustomizationBuilder {

        private String primaryDescription;
        private String amount;
        private String submitButtonText;

        public CustomizationBuilder primaryDescription(String primaryDescription) {
            this.primaryDescription = primaryDescription;
            return this;
        }

        public CustomizationBuilder amount(String amount) {
            this.amount = amount;
            return this;
        }

        public CustomizationBuilder submitButtonText(String submitButtonText) {
            this.submitButtonText = submitButtonText;
            return this;
        }

        public Customization build() {
            return new Customization(this);
        }
    }
}
