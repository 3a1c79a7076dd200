/*
 * Lets a formatted text field serve as the editor of a raven TimePicker, passing time reads and
 * writes to that picker. The 12/24-hour choice is a static flag that each new picker copies at
 * construction, so it must be set before pickers are created.
 */
package com.zennenia.tc.tools;

import com.zennenia.tc.tools.editor.FormattedTextFieldWithContextMenu;

import java.time.LocalTime;

import raven.datetime.TimePicker;

public class SpnxTimePicker
   extends FormattedTextFieldWithContextMenu {

   /**
    * Shared by all instances; changing it affects only pickers constructed afterwards.
    */
   private static boolean b24HourFormat;

   private TimePicker timePicker = null;

   public SpnxTimePicker() {
      timePicker = new TimePicker();
      timePicker.set24HourView(b24HourFormat);
      timePicker.setEditor(this);
   }

   /**
    * setCurrentDate fills in the current time. canBeNull turns off null validation and shows the
    * field's clear button.
    */
   public SpnxTimePicker(boolean setCurrentDate, boolean canBeNull) {
      this();
      if (setCurrentDate) {
         timePicker.now();
      }

      timePicker.setValidationOnNull(!canBeNull);
      putClientProperty("JTextField.showClearButton", canBeNull);
   }

   public static boolean isB24HourFormat() {
      return b24HourFormat;
   }

   public static void setB24HourFormat(boolean b24HourFormat) {
      SpnxTimePicker.b24HourFormat = b24HourFormat;
   }

   public TimePicker getTimePicker() {
      return (timePicker);
   }

   /**
    * Only the reference changes: the new picker is not given this field as its editor or the
    * 24-hour setting here.
    */
   public void setTimePicker(TimePicker timePicker) {
      this.timePicker = timePicker;
   }

   public LocalTime getSelectedTime() {
      return (this.timePicker.getSelectedTime());
   }

   public void setSelectedTime(LocalTime localTime) {
      this.timePicker.setSelectedTime(localTime);
   }

   public void setSelectedTime(int hours, int minutes) {
      // LocalTime.of throws DateTimeException unless hours are 0-23 and minutes are 0-59.
      setSelectedTime(LocalTime.of(hours, minutes));
   }

   public int getHours() {
      return getSelectedTime().getHour();
   }

   public int getMinutes() {
      return getSelectedTime().getMinute();
   }

   public boolean isTimeSelected() {
      return (this.timePicker.isTimeSelected());
   }

   public String getSelectedTimeAsString() {
      return (this.timePicker.getSelectedTimeAsString());
   }
}
