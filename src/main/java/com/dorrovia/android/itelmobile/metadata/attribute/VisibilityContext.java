package com.dorrovia.android.itelmobile.metadata.attribute;

import com.dorrovia.android.itelmobile.metadata.SampleMetadataController;

/**
 * Context for evaluating visibility conditions
 */
public interface VisibilityContext {

    /**
     * Get sampleMetadataController as a source for all IDs and values in visibility condition
     * @return stored sampleMetadataController
     */
    SampleMetadataController getSampleMetadataController();

}
