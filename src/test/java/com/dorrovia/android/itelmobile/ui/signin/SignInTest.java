/*
 * Signs in online through the app host and checks the exact requests the sign-in makes on its way
 * to Home, and their order, by the call names the host's server records.
 */
package com.dorrovia.android.itelmobile.ui.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorrovia.android.itelmobile.AppHost;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Online sign-in through the whole data chain to Home. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void signsInOnlineToHome() {
        host.signIn("adjuster", "adjuster1");
        // the help update listed by GetListOfHelpIndexItems downloads beside the chain
        assertTrue(host.server.calls.remove("Help/Mobile_Help_Update.zip"));
        // Because the whole list is compared, an added, missing or reordered request fails the
        // test. RegisterDevice comes last, after GetClaims.
        assertEquals(Arrays.asList("LogOn", "GetListOfHelpIndexItems", "GetDictionaries",
                "GetScreensMetadata", "GetPositionConfigurationMetadata", "GetCarrierListExclusions",
                "GetScreenMetadataRestrictions", "GetMessages", "GetClaimValidationRules", "UpdateClaim", "GetClaims",
                "RegisterDevice"), host.server.calls);
    }
}
