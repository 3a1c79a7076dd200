package com.zennenia.tc.unit1.ui;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.hw.StandInControllers;
import com.zennenia.tc.login.ClientLogin;
import com.zennenia.tc.unit1.fw.DevVar;
import com.zennenia.tc.unit1.fw.UnitMemory;

import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.zennenia.tc.SwingSearch.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Memory… of the hardware tab on one of two controllers: the memory dialog shows the memory the
 * controller reports (FRAM 32 KiB and flash 512 KiB) as not formatted, Format (confirmed) lays it
 * out, Memory… again shows it formatted, and the other controller stays unformatted; Write image
 * writes only the memory that both the hardware and the software of a controller report. The
 * stand-in server stands in for the controllers: needs a display (modal dialogs; CI runs under
 * xvfb-run, without one the test is skipped), MariaDB and the stand-in server
 * (scripts/ci-services.sh).
 */
class ControllerMemoryFormatTest {

    private static final int[] DEVS = {64290, 64291};
    private static final String[] SERIALS = {"0A0B0D01", "0A0B0D02"};

    @BeforeAll
    static void loginWithTwoControllers() throws Exception {
        ClientLogin.withTheMainWindow();
        for (int i = 0; i < DEVS.length; i++) {
            StandInControllers.addOnline(DEVS[i], "Memory test " + i, SERIALS[i], DevVar.E4_REV_1_0);
            // not formatted, as a new controller (the stand-in keeps its memory while it runs)
            assertEquals(UnitMemory.EXTMEM_OK, new UnitMemory(0, 1).writeToDevice(DEVS[i], true, null, 0, 0));
        }
    }

    @AfterAll
    static void removeTheControllers() throws Exception {
        for (int i = 0; i < DEVS.length; i++)
            StandInControllers.remove(DEVS[i], SERIALS[i]);
    }

    @Test
    void formatLaysOutTheMemoryOfTheChosenControllerOnly() throws Exception {
        MainOperationDialog memory = openMemory(DEVS[0]);
        assertEquals("32Kb + 512Kb", memory.memAvailValLabel.getText());
        assertEquals(Common.getStr("Unit1.MainOperationDialog.Memory.FormatState.0"), memory.formatStateValLabel.getText());

        // the confirmation is answered Yes from here while the format button waits for it
        SwingUtilities.invokeLater(memory::onFormatClick);
        JOptionPane confirm = find(await(Dialog.class, d -> find(d, JOptionPane.class) != null), JOptionPane.class);
        assertEquals(Common.getStr("Unit1.MainOperationDialog.confirmFormat.Text"), confirm.getMessage());
        SwingUtilities.invokeLater(() -> confirm.setValue(confirm.getOptions()[0]));
        FormatOperationDialog format = await(FormatOperationDialog.class, d -> true);
        for (int i = 0; i < 300 && (format.isDisplayable() || memory.isDisplayable()); i++)
            Thread.sleep(100);
        assertFalse(format.isDisplayable(), "the format stopped (its dialog waits with the log)");

        memory = openMemory(DEVS[0]);
        assertEquals(Common.getStr("Unit1.MainOperationDialog.Memory.FormatState.1"), memory.formatStateValLabel.getText());
        SwingUtilities.invokeAndWait(memory::dispose);
        UnitMemory other = new UnitMemory(0, 1);
        assertEquals(UnitMemory.EXTMEM_OK, other.readFromDevice(DEVS[1], true, null, 0, 0));
        assertNotEquals(108, other.getByte(0));     // the formatted marker
    }

    @Test
    void writeImageLeavesOutTheFlashThatTheSoftwareDoesNotReport(@TempDir Path dir) throws Exception {
        // the hardware has flash 512 KiB, the software reports none
        ConfScannerDialog.ResultRecord scan = new ConfScannerDialog.ResultRecord();
        scan.addVarValue(DevVar.FE_VAR_FIRSTNETID, 0);
        scan.addVarValue(DevVar.FE_VAR_HWCAP, DevVar.CAPMASK_FRAM32K_1 | DevVar.CAPMASK_RTC_1 | DevVar.CAPMASK_FLASH512K_1);
        scan.addVarValue(DevVar.FE_VAR_SWCAP, DevVar.CAPMASK_FRAM32K_1 | DevVar.CAPMASK_RTC_1);
        UnitMemory flash = new UnitMemory(0x01000000, 1);
        flash.setByte(0x01000000, 0);
        assertEquals(UnitMemory.EXTMEM_OK, flash.writeToDevice(DEVS[1], true, null, 0, 0));
        // an image of FRAM 32 KiB alone (zeros, so the controller stays unformatted)
        File image = dir.resolve("fram.bin").toFile();
        UnitMemory fram = new UnitMemory(0, 32 * 1024);
        fram.fill(0, 0, 32 * 1024);
        fram.saveBin(image);

        WriteImageOperationDialog[] write = new WriteImageOperationDialog[1];
        SwingUtilities.invokeAndWait(() -> write[0] = new WriteImageOperationDialog((JDialog) null, new int[] {DEVS[1]}, Map.of(DEVS[1], scan)));
        write[0].writeImage(DEVS[1], 0, 100, image);
        SwingUtilities.invokeAndWait(write[0]::dispose);

        assertEquals(UnitMemory.EXTMEM_OK, flash.readFromDevice(DEVS[1], true, null, 0, 0));
        assertEquals(0, flash.getByte(0x01000000), "flash was written");
    }

    /** Memory… on the controller, as the hardware tab's button opens it. */
    private static MainOperationDialog openMemory(int dev) throws Exception {
        SwingUtilities.invokeLater(() -> MainOperationDialog.executeFormat(MainWindow.get(), new int[] {dev}));
        MainOperationDialog memory = await(MainOperationDialog.class, d -> true);
        SwingUtilities.invokeAndWait(() -> { });     // its fields are read once the Swing thread has shown it
        return memory;
    }

    private static <T extends Window> T await(Class<T> type, Predicate<T> which) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing() && which.test(type.cast(w)))
                    return type.cast(w);
            Thread.sleep(100);
        }
        return fail("no " + type.getSimpleName() + " shown; shown: " + Arrays.stream(Window.getWindows())
                .filter(w -> w instanceof Dialog && w.isShowing()).map(w -> ((Dialog) w).getTitle()).toList());
    }
}
