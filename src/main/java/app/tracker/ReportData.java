/*
 * Collects one tracker's report and task values in public text fields plus two integer ids, with
 * no methods beyond the constructor. The constructor reads the localized nodata string from the
 * Context and writes it into each text field, so none is null once construction finishes. Callers
 * then overwrite fields directly and set the ids, which start at -1.
 */
package app.tracker;

import android.content.Context;

import ru.soltetix.gps_iot.R;

/**
 * Every V7SETUP and V7TASK field is text, even modes, intervals and counts, so each can carry the
 * localized nodata string until a real value is assigned.
 */
public class ReportData
{
 /**
  * These null initializers are all overwritten by the constructor, so null appears in a text field
  * only if a caller later assigns it.
  */
 public String workingMode = null;
 public String workingModeText = null;
 public String monitoringMode = null;
 public String gprsInterval = null;
 public String timeZone = null;
 public String operatorRtcCorrectMode = null;
 public String rtcCorrectMode = null;
 public String operatorRtcCorrectInterval = null;
 public String naviRtcCorrectInterval = null;
 public String minTimeDiffToCorrect = null;
 public String gsmForcedRestartIdleTime = null;
 public String maxCallAttempts = null;
 public String dtmfOutgoingCallUsage = null;
 public String maxSmsAttempts = null;
 public String maxTimeToSendSms = null;
 public String forwardUnknownIncomingSmsMode = null;
 public String notifyPhoneDeleted = null;
 public String notifyLowBattery = null;
 public String maxNaviSearchTimeForSms = null;
 public String maxNaviSearchTimeForOneTimeGprs = null;
 public String hasBackupPowerSupplyInSleep = null;
 public String useAdditionalNaviCurvePoints = null;
 public String panicButtonTimeout = null;
 public String panicButtonPhone1Mode = null;
 public String panicButtonPhone2Mode = null;
 public String panicButtonGprsMode = null;
 public String smsNotifyForGprsFailMode = null;
 public String notifyBalance = null;
 public String smsLimitPerDay = null;
 public String panicButtonServiceMode = null;
 public String changeSettingsNotifyMode = null;
 public String smsFormat = null;
 public String taskInfoOnline = null;
 public String taskInfoPhone = null;
 public String taskInfoSms = null;
 public String taskInfoGprs = null;
 /**
  * deviceId and serverDeviceId start at -1 here, while DeviceSettings starts its fields of the
  * same names at 0, so an unset check must use the value of the class at hand.
  */
 public int deviceId = -1;
 public int serverDeviceId = -1;

 /**
  * Makes one getString call per text field, each for the same resource; the context is not kept
  * after the constructor returns.
  */
 public ReportData(Context context)
 {
  this.workingMode = context.getString(R.string.nodata);
  this.workingModeText = context.getString(R.string.nodata);
  this.monitoringMode = context.getString(R.string.nodata);
  this.gprsInterval = context.getString(R.string.nodata);
  this.timeZone = context.getString(R.string.nodata);
  this.operatorRtcCorrectMode = context.getString(R.string.nodata);
  this.rtcCorrectMode = context.getString(R.string.nodata);
  this.operatorRtcCorrectInterval = context.getString(R.string.nodata);
  this.naviRtcCorrectInterval = context.getString(R.string.nodata);
  this.minTimeDiffToCorrect = context.getString(R.string.nodata);
  this.gsmForcedRestartIdleTime = context.getString(R.string.nodata);
  this.maxCallAttempts = context.getString(R.string.nodata);
  this.dtmfOutgoingCallUsage = context.getString(R.string.nodata);
  this.maxSmsAttempts = context.getString(R.string.nodata);
  this.maxTimeToSendSms = context.getString(R.string.nodata);
  this.forwardUnknownIncomingSmsMode = context.getString(R.string.nodata);
  this.notifyPhoneDeleted = context.getString(R.string.nodata);
  this.notifyLowBattery = context.getString(R.string.nodata);
  this.maxNaviSearchTimeForSms = context.getString(R.string.nodata);
  this.maxNaviSearchTimeForOneTimeGprs = context.getString(R.string.nodata);
  this.hasBackupPowerSupplyInSleep = context.getString(R.string.nodata);
  this.useAdditionalNaviCurvePoints = context.getString(R.string.nodata);
  this.panicButtonTimeout = context.getString(R.string.nodata);
  this.panicButtonPhone1Mode = context.getString(R.string.nodata);
  this.panicButtonPhone2Mode = context.getString(R.string.nodata);
  this.panicButtonGprsMode = context.getString(R.string.nodata);
  this.smsNotifyForGprsFailMode = context.getString(R.string.nodata);
  this.notifyBalance = context.getString(R.string.nodata);
  this.smsLimitPerDay = context.getString(R.string.nodata);
  this.panicButtonServiceMode = context.getString(R.string.nodata);
  this.changeSettingsNotifyMode = context.getString(R.string.nodata);
  this.smsFormat = context.getString(R.string.nodata);
  // The four taskInfo fields get the same nodata default as the settings fields above, with no
  // separate initial value.
  this.taskInfoOnline = context.getString(R.string.nodata);
  this.taskInfoPhone = context.getString(R.string.nodata);
  this.taskInfoSms = context.getString(R.string.nodata);
  this.taskInfoGprs = context.getString(R.string.nodata);
  // deviceId and serverDeviceId stay -1 until the caller sets them.
  this.deviceId = -1;
  this.serverDeviceId = -1;
 }
}
