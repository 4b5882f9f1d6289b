/*
 * Holds one tracker's settings as public fields with no methods beyond the constructor, which
 * reads the localized nodata string from the given Context and writes it into each text field.
 * Numbers and flags keep 0 or false, and id and groupId keep -1, so callers fill real values in
 * afterwards by assigning fields directly.
 */
package app.tracker;

import android.content.Context;

import ru.soltetix.gps_iot.R;

/**
 * One tracker's MICROMAYAKSETUP settings. Text fields start null, but the constructor fills each
 * with the localized nodata string, so a new instance holds no null text.
 */
public class DeviceStatus
{
 /**
  * The constructor never assigns id or groupId, so -1 remains until a caller sets them.
  */
 public int id = -1;
 public int groupId = -1;

 public String timeZone=null;
 public String line2TimeText = null;

 public String userSmsPwd = null;
 public String phoneNum1 = null;
 public String phoneNum2 = null;
 public String callTime = null;
 public String toutStartTime = null;
 public String toutStopTime = null;
 public String apn = null;

 public String apnUsername = null;

 public String apnPassword = null;
 public String dns = null;
 public String serverAddrPrimary = null;
 public String serverPort = null;

 public int unused0 = 0;
 public int unused1 = 0;

 public String serverAddrAux = null;
 public String serverPortAux = null;
 public String periodGprsTime = null;
 public int version =0;
 public String extPwOn = null;

 public String extPwOff = null;
 public String startMove = null;
 public String stopMove = null;

 public String evacuation = null;
 public String line1Mode = null;
 public String line2Mode = null;
 public String lineTime1 = null;
 public String lineTime2 = null;

 public int unused2 = 0;
 public int unused3 = 0;
 public int unused4 = 0;
 public boolean unused5 = false;

 public boolean line2Active = false;
 public boolean line1Active = false;
 /**
  * deviceId, serverDeviceId and the Raw counters below are not assigned by the constructor either,
  * so a fresh instance reads 0 in each of them.
  */
 public int deviceId = 0;
 public int serverDeviceId = 0;
 public int extPwOnRaw = 0;
 public int extPwOffRaw = 0;
 public int startMoveRaw = 0;
 public int stopMoveRaw = 0;
 public int evacuationRaw = 0;
 public int line1ModeRaw = 0;
 public int line2ModeRaw = 0;
 public boolean unused6 = false;


 /**
  * The context is used only to look up R.string.nodata and is not stored; these assignments run
  * after the field initializers, so they replace the initial nulls.
  */
 public DeviceStatus(Context context)
 {
  this.timeZone = context.getString(R.string.nodata);
  this.line2TimeText = context.getString(R.string.nodata);
  this.userSmsPwd = context.getString(R.string.nodata);
  this.phoneNum1 = context.getString(R.string.nodata);
  this.phoneNum2 = context.getString(R.string.nodata);
  this.callTime = context.getString(R.string.nodata);
  this.toutStartTime = context.getString(R.string.nodata);
  this.toutStopTime = context.getString(R.string.nodata);
  this.apn = context.getString(R.string.nodata);
  this.apnUsername = context.getString(R.string.nodata);
  this.apnPassword = context.getString(R.string.nodata);
  this.dns = context.getString(R.string.nodata);
  this.serverAddrPrimary = context.getString(R.string.nodata);
  this.serverPort = context.getString(R.string.nodata);
  this.serverAddrAux = context.getString(R.string.nodata);
  this.serverPortAux = context.getString(R.string.nodata);
  this.periodGprsTime = context.getString(R.string.nodata);
  // version is numeric, so it gets 0 rather than the nodata text.
  this.version = 0;
  this.extPwOn = context.getString(R.string.nodata);
  this.extPwOff = context.getString(R.string.nodata);
  this.startMove = context.getString(R.string.nodata);
  this.stopMove = context.getString(R.string.nodata);
  this.evacuation = context.getString(R.string.nodata);
  this.line1Mode = context.getString(R.string.nodata);
  this.line2Mode = context.getString(R.string.nodata);
  this.lineTime1 = context.getString(R.string.nodata);
  this.lineTime2 = context.getString(R.string.nodata);
  // The flags and unused counters are reset to the same false and 0 their initializers give, so
  // changing an initializer alone would not change what a new instance holds.
  this.line1Active = false;
  this.line2Active = false;
  this.unused0 = 0;
  this.unused1 = 0;
  this.unused2 = 0;
  this.unused3 = 0;
  this.unused4 = 0;
  this.unused5 = false;
  this.unused6 = false;
 }

}
