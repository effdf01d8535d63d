/*
 * Each test starts the MIDlet in MicroEmulator's headless host and then works its screens through
 * the host's display access, as a user would. The start screen is a canvas, and pressing key 5 on
 * it opens the calculator form. Commands are fired by their label on whichever screen is current.
 * Screen changes are polled for every 20 ms for up to two seconds, not assumed to happen at once.
 * The helpers rely on the calculator's items staying at positions 0 to 4.
 */
package TorraLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/** Drives TorraLio.MC as MicroEmulator's Headless host runs it, through the phone's commands and keys. */
public class MCTest {
    /**
     * Set before every test, and read by every helper for the current screen and its commands.
     */
    private DisplayAccess display;

    @Before
    public void startInHeadlessHost() throws Exception {
        Headless.main(new String[] { "TorraLio.MC" });
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Each test begins on the first canvas, the splash, so the key and timing tests start from
        // a known screen.
        waitForCurrent(Canvas.class, null);
    }

    /** Waits up to two seconds for a current screen of this type and, unless null, this title. */
    private Displayable waitForCurrent(Class<?> type, String title) throws InterruptedException {
        long end = System.currentTimeMillis() + 2000;
        Displayable current = display.getCurrent();
        // Keeps polling while either the type or a given title differs, so waiting for "Error :("
        // goes on while the calculator form is still current.
        while (!(type.isInstance(current) && (title == null || title.equals(current.getTitle())))) {
            // Fails only once the deadline has passed, and reports the last screen that was seen.
            assertTrue("expected " + type.getSimpleName() + " " + title + " but found " + current,
                    System.currentTimeMillis() < end);
            Thread.sleep(20);
            current = display.getCurrent();
        }
        return current;
    }

    private Form waitForForm(String title) throws InterruptedException {
        return (Form) waitForCurrent(Form.class, title);
    }

    private Vector<String> commandLabels() {
        Vector<String> labels = new Vector<String>();
        // Labels come from the command UIs the host attached to the current screen, not from
        // Command objects the test holds.
        for (Object ui : display.getCurrentUI().getCommandsUI()) {
            labels.add(((CommandUI) ui).getCommand().getLabel());
        }
        return labels;
    }

    private void press(String label) {
        for (Object ui : display.getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                // Fires the command straight at the current screen without any key mapping, and
                // stops at the first matching label.
                display.commandAction(command, display.getCurrent());
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + display.getCurrent().getTitle());
    }

    private Form calculator() throws InterruptedException {
        display.keyPressed(Canvas.KEY_NUM5);
        return waitForForm("Mortgage Calculator");
    }

    /**
     * Items 0, 1, 3 and 4 are amount, term, rate and result, and item 2 picks months (0) or years
     * (1). Item 4 is read right after the press without waiting, so after a failed attempt it
     * still holds the earlier value.
     */
    private String calculate(Form form, String amount, String term, int monthsOrYears, String rate) {
        ((TextField) form.get(0)).setString(amount);
        ((TextField) form.get(1)).setString(term);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(monthsOrYears, true);
        ((TextField) form.get(3)).setString(rate);
        press("Calculate");
        return ((TextField) form.get(4)).getString();
    }

    /** The form shows one image, then one text that holds the text given. */
    private void assertImageAndText(Form form, String text) {
        // Exactly two items, so anything left over from an earlier visit fails the check.
        assertEquals(2, form.size());
        assertNotNull(((ImageItem) form.get(0)).getImage());
        String shown = ((StringItem) form.get(1)).getText();
        assertTrue(shown, shown.contains(text));
    }

    @Test
    public void startShowsFullScreenSplashThenCalculatorOnKeyAndResumeAddsNothingTwice() throws Exception {
        assertTrue(display.isFullScreenMode());
        Form form = calculator();
        assertEquals(5, form.size());
        assertEquals("Loan Amount", form.get(0).getLabel());
        assertEquals("Loan Term", form.get(1).getLabel());
        assertEquals("Interest Rate", form.get(3).getLabel());
        assertEquals("Result", form.get(4).getLabel());
        assertEquals("Years", ((ChoiceGroup) form.get(2)).getString(1));
        assertNotNull(form.getTicker());
        assertEquals(4, commandLabels().size());
        assertTrue(commandLabels().containsAll(java.util.Arrays.asList("Calculate", "Exit", "Info", "Help")));

        MIDletAccess host = MIDletBridge.getMIDletAccess();
        // A pause and restart must not append the items or commands a second time, so the counts
        // stay 5 and 4.
        host.pauseApp();
        host.startApp();
        assertEquals(5, form.size());
        assertEquals(4, commandLabels().size());
    }

    @Test
    public void splashLeavesForCalculatorByItselfAfterFiveSeconds() throws Exception {
        // After four seconds the splash must still show, and waitForForm allows two more, so the
        // switch has to come between 4 and 6 seconds.
        Thread.sleep(4000);
        assertTrue(display.getCurrent() instanceof Canvas);
        waitForForm("Mortgage Calculator");
    }

    @Test
    public void exitEndsTheMIDlet() throws Exception {
        calculator();
        press("Exit");
        // After Exit the bridge no longer reports a MIDlet from this package.
        assertFalse(MIDletBridge.getCurrentMIDlet().getClass().getName().startsWith("TorraLio"));
    }

    @Test
    public void calculateWithTermInMonths() throws Exception {
        String result = calculate(calculator(), "100000", "360", 0, "6");
        assertTrue(result, result.length() <= 15);
        // 599.55 = 100000·0.005/(1−1.005^−360), at 6%/12 a month over 360 months.
        assertEquals(599.55, Double.parseDouble(result), 0.01);
    }

    @Test
    public void calculateWithTermInYears() throws Exception {
        String result = calculate(calculator(), "200000", "15", 1, "4.5");
        assertTrue(result, result.length() <= 15);
        // Fifteen years are 180 months at 0.375% a month: 200000·0.00375/(1−1.00375^−180) ≈
        // 1529.99.
        assertEquals(1529.99, Double.parseDouble(result), 0.01);
    }

    @Test
    public void errorFormShowsOnlyThisAttemptsMessageAndBackReturns() throws Exception {
        Form form = calculator();
        // An empty amount is the first failing case, and the error screen must show only this
        // attempt's message.
        calculate(form, "", "360", 0, "6");
        assertImageAndText(waitForForm("Error :("), "No First Argument :(");
        press("Back");
        waitForForm("Mortgage Calculator");

        calculate(form, "100000", "360", 0, "-");
        assertImageAndText(waitForForm("Error :("), "Third Argument  is not correct :( ");
        press("Back");

        String before = calculate(waitForForm("Mortgage Calculator"), "100000", "360", 0, "6");
        // A zero rate fails after a good result, so the result field must keep that earlier value.
        calculate(form, "100000", "360", 0, "0");
        assertImageAndText(waitForForm("Error :("), "Dividi per Zero???");
        assertEquals(before, ((TextField) form.get(4)).getString());
    }

    @Test
    public void infoAndHelpShowOneImageAndTextEachTimeAndBackReturns() throws Exception {
        Form form = calculator();
        String[][] screens = { { "Info", "Copyright 2007 Sample Author" }, { "Help", "montly payment for mortgage" } };
        for (String[] screen : screens) {
            // Each screen is visited twice, so the two-item check catches items added again on the
            // second visit.
            for (int time = 0; time < 2; time++) {
                press(screen[0]);
                assertImageAndText(waitForForm(screen[0]), screen[1]);
                press("Back");
                // Back must return the same Form instance, not a rebuilt one.
                assertEquals(form, waitForForm("Mortgage Calculator"));
            }
        }
    }
}
