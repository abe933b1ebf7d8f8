/*
 * Checks how the screen metadata served to the app becomes layout items, and how those items'
 * visibility is worked out. Each test starts a new test for the current claim through newTest(),
 * then looks up items by id in the returned SampleMetadataController. The first test compares each
 * item's class against a table built through kind(), adding the input or button type where there
 * is one, and then checks the attributes each kind carries. The second test changes input values
 * on the SampleTest and checks that dependent items show and hide. It also checks that
 * restrictions hide items and that the Details screen maps input keys to the items that read them.
 */
package com.dorrovia.android.itelmobile.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrovia.android.itelmobile.AppHost;
import com.dorrovia.android.itelmobile.ItelApplication;
import com.dorrovia.android.itelmobile.R;
import com.dorrovia.android.itelmobile.metadata.layout.ButtonTopLevelLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.HiddenValueLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.InputLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.LabelLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.LayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.NavigationLayoutItem;
import com.dorrovia.android.itelmobile.metadata.layout.section.InstructionsSectionLayoutItem;
import com.dorrovia.android.itelmobile.model.SampleTest;
import com.dorrovia.android.itelmobile.ui.test.ScreenActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The served screen metadata as the app stores and reads it: item types, and visibility rules. */
@RunWith(RobolectricTestRunner.class)
public class MetadataTest {

    /**
     * Rebuilt before each test and stopped after it, so each test signs in from scratch.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    /** Signs in, starts a new test from Home and returns its metadata controller. */
    private SampleMetadataController newTest() {
        // signIn returns the Home screen, and its new-test-for-current-claim button starts the
        // test. The controller is taken only after a ScreenActivity is on top.
        host.signIn("adjuster", "adjuster1").findViewById(R.id.activity_home_new_test_for_current_claim_button).performClick();
        host.until(() -> host.top() instanceof ScreenActivity);
        return ItelApplication.getClaimController().getSampleMetadataController();
    }

    /**
     * Gives the class's simple name, followed by the input or button type when the item has one.
     * For example, an input with a combo box gives "InputLayoutItem COMBO_BOX", while a label
     * gives just "LabelLayoutItem".
     */
    private static String kind(LayoutItem item) {
        return item.getClass().getSimpleName()
                + (item instanceof InputLayoutItem ? " " + ((InputLayoutItem) item).getInputType() : "")
                + (item instanceof ButtonTopLevelLayoutItem ? " " + ((ButtonTopLevelLayoutItem) item).getButtonType() : "");
    }

    @Test
    public void storedMetadataHoldsEachItemType() {
        SampleMetadataController controller = newTest();
        // Insertion order keeps a failure message listing the ids in the order written here. Map
        // equality itself ignores order.
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("ClaimInfo", "NavigationLayoutItem");
        expected.put("CarrierSection", "InputSectionLayoutItem");
        expected.put("SampleCarrier", "InputLayoutItem SEARCH_TEXT_FIELD");
        expected.put("SampleType", "InputLayoutItem COMBO_BOX");
        expected.put("Sections", "NavigationSectionLayoutItem");
        expected.put("SubmitButton", "ButtonTopLevelLayoutItem SUBMIT");
        expected.put("QuestionsButton", "ButtonTopLevelLayoutItem QUESTIONS");
        expected.put("MaterialClass", "HiddenValueLayoutItem");
        expected.put("ResidentialNote", "LabelLayoutItem");
        expected.put("SampleAreaDamaged", "InputLayoutItem TEXT_FIELD");
        expected.put("WaterDamage", "InputLayoutItem RADIO_GROUP");
        expected.put("ContactPhone", "InputLayoutItem PHONE_NUMBER_FIELD");
        expected.put("PileHeight", "InputLayoutItem COMPOUND_DOUBLE_COMBO_BOX");
        expected.put("PileHeightFraction", "InputLayoutItem COMBO_BOX");
        expected.put("Instructions", "InstructionsSectionLayoutItem");
        expected.put("ProductSection", "CascadingComboboxSectionLayoutItem");
        expected.put("Manufacturer", "InputLayoutItem RELATED_COMBO_BOX");
        expected.put("BarcodeSection", "BarcodeSectionLayoutItem");
        expected.put("SampleBarcode", "InputLayoutItem BARCODE");
        expected.put("SamplePhoto", "PhotoSectionLayoutItem");
        Map<String, String> stored = new LinkedHashMap<>();
        // Each id is looked up in the stored metadata. If an id were missing, kind() would fail on
        // the null item before the comparison is reached.
        for (String id : expected.keySet()) {
            stored.put(id, kind(controller.getLayoutItemById(id)));
        }
        assertEquals(expected, stored);
        // ShingleCount is read from a separate metadata set fetched from the provider, on that
        // set's second screen (index 1).
        Screen shingle = ItelApplication.getMetadataProvider().getSampleMetadata("2", "2", null).getScreens().get(1);
        assertEquals("InputLayoutItem NUMERIC_FIELD", kind(shingle.getLayoutItemById("ShingleCount")));

        // The attribute checks cast items found by id, so each relies on the class the table above
        // has already confirmed.
        assertEquals("Residential", ((HiddenValueLayoutItem) controller.getLayoutItemById("MaterialClass")).getValue());
        assertEquals("Residential samples ship in the <b>blue</b> mailer.",
                ((LabelLayoutItem) controller.getLayoutItemById("ResidentialNote")).getLabelText());
        assertEquals("CollectSample.html", ((InstructionsSectionLayoutItem) controller.getLayoutItemById("Instructions")).getInstructionsPagePath());
        InputLayoutItem area = (InputLayoutItem) controller.getLayoutItemById("SampleAreaDamaged");
        assertEquals("SampleAreaDamaged", area.getInputKey());
        assertEquals(50, (int) area.getMaxLength());
        assertTrue(area.isMultiline());
        InputLayoutItem pile = (InputLayoutItem) controller.getLayoutItemById("PileHeight");
        // A compound input holds two sub-items. The first is checked by its own layout id, and the
        // second carries the fraction choices as dictionary values in the order listed.
        assertEquals("PileHeightWhole", pile.getCompoundFirstInputItem().getLayoutItemId());
        assertEquals(Arrays.asList("0", "1/4", "1/2", "3/4"), pile.getCompoundSecondInputItem().getInputDictionaryValues());
        // RoomType is not in the type table, yet the controller still finds it by id, and its
        // values must come in exactly this order.
        assertEquals(Arrays.asList("Living Room", "Kitchen", "Bathroom"),
                ((InputLayoutItem) controller.getLayoutItemById("RoomType")).getInputDictionaryValues());
        // Only the number of values is checked for the related combo box.
        assertEquals(2, ((InputLayoutItem) controller.getLayoutItemById("Manufacturer")).getInputDictionaryValues().size());
        List<String> landingItems = new ArrayList<>();
        // Every child of the Sections item is cast to NavigationLayoutItem without a check. Each
        // child becomes a row written as "label > tag".
        for (LayoutItem item : controller.getLayoutItemById("Sections").getChildItems()) {
            landingItems.add(((NavigationLayoutItem) item).getLabel() + " > " + ((NavigationLayoutItem) item).getNavigationTag());
        }
        // Two rows, in the order the section lists them.
        assertEquals(Arrays.asList("Sample Details > Details", "Product > Product"), landingItems);
    }

    @Test
    public void visibilityFollowsValuesExpressionsAndRestrictions() {
        // The items are fetched once and queried again after each change, so isVisible is worked
        // out from the test's current values, not fixed at lookup.
        SampleMetadataController controller = newTest();
        SampleTest test = controller.getSampleTest();
        LayoutItem waterSource = controller.getLayoutItemById("WaterSource");
        LayoutItem moldNotes = controller.getLayoutItemById("MoldNotes");

        // value condition: WaterDamage has value Y
        assertFalse(waterSource.isVisible());
        // Only the value Y satisfies the condition. N leaves the item hidden, just as having no
        // value did.
        test.setInputValue("WaterDamage", "N");
        assertFalse(waterSource.isVisible());
        test.setInputValue("WaterDamage", "Y");
        assertTrue(waterSource.isVisible());

        // jexl expression: [RoomType] == 'BATH' || [RoomType] == 'KITCHEN'
        assertFalse(moldNotes.isVisible());
        // LIVING matches neither alternative of the expression. KITCHEN and BATH each satisfy one
        // side of the or.
        test.setInputValue("RoomType", "LIVING");
        assertFalse(moldNotes.isVisible());
        test.setInputValue("RoomType", "KITCHEN");
        assertTrue(moldNotes.isVisible());
        test.setInputValue("RoomType", "BATH");
        assertTrue(moldNotes.isVisible());

        // a value condition on a hidden value, which itself never shows
        assertTrue(controller.getLayoutItemById("ResidentialNote").isVisible());
        assertFalse(controller.getLayoutItemById("MaterialClass").isVisible());
        // the served restrictions hide the phone from adjusters; the sample carrier is never theirs
        assertFalse(controller.getLayoutItemById("ContactPhone").isVisible());
        assertFalse(controller.getLayoutItemById("SampleCarrier").isVisible());

        // The Details screen maps an input key to the items whose visibility reads that key.
        // MoldNotes is linked to RoomType only, and WaterSource to WaterDamage.
        Screen details = controller.getScreenByScreenId("Details");
        assertTrue(details.getDependentLayoutItems("RoomType").contains(moldNotes));
        assertTrue(details.getDependentLayoutItems("WaterDamage").contains(waterSource));
        assertFalse(details.getDependentLayoutItems("WaterDamage").contains(moldNotes));
    }
}
