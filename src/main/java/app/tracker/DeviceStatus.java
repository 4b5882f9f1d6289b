package app.tracker;

import android.content.Context;

import ru.soltetix.gps_iot.R;

/**
 * Snapshot of one tracker's state. Text fields start null, but the constructor fills each with the
 * localized nodata string, so a new instance holds no null text.
 */
public class DeviceStatus
{
 public int id = -1;
 public int groupId = -1;

 public String imei=null;
 public String phoneNumber = null;

 public String latitude = null;
 public String longitude = null;
 public String speed = null;
 public String course = null;
 public String altitude = null;
 public String satellites = null;
 public String accuracy = null;

 public String timestamp = null;

 public String address = null;
 public String provider = null;
 public String status = null;
 public String mode = null;

 public int unused0 = 0;
 public int unused1 = 0;

 public String version = null;
 public String model = null;
 public String operator = null;
 public int eventCount =0;
 public String network = null;

 public String firmware = null;
 public String serial = null;
 public String hardware = null;

 public String owner = null;
 public String note = null;
 public String alarm = null;
 public String geofence = null;
 public String zone = null;

 public int unused2 = 0;
 public int unused3 = 0;
 public int unused4 = 0;
 public boolean unused5 = false;

 public boolean online = false;
 public boolean locked = false;
 public int signalLevel = 0;
 public int batteryLevel = 0;
 public int ignition = 0;
 public int odometer = 0;
 public int fuelLevel = 0;
 public int temperature = 0;
 public int voltage = 0;
 public int doorState = 0;
 public int engineHours = 0;
 public boolean unused6 = false;


 /**
  * Requires a non-null Context. Numeric fields are reset to 0 here, while id and groupId are not
  * touched and keep -1.
  */
 public DeviceStatus(Context context)
 {
  this.imei = context.getString(R.string.nodata);
  this.phoneNumber = context.getString(R.string.nodata);
  this.latitude = context.getString(R.string.nodata);
  this.longitude = context.getString(R.string.nodata);
  this.speed = context.getString(R.string.nodata);
  this.course = context.getString(R.string.nodata);
  this.altitude = context.getString(R.string.nodata);
  this.satellites = context.getString(R.string.nodata);
  this.accuracy = context.getString(R.string.nodata);
  this.timestamp = context.getString(R.string.nodata);
  this.address = context.getString(R.string.nodata);
  this.provider = context.getString(R.string.nodata);
  this.status = context.getString(R.string.nodata);
  this.mode = context.getString(R.string.nodata);
  this.version = context.getString(R.string.nodata);
  this.model = context.getString(R.string.nodata);
  this.operator = context.getString(R.string.nodata);
  // eventCount is numeric, so it gets 0 rather than the nodata text.
  this.eventCount = 0;
  this.network = context.getString(R.string.nodata);
  this.firmware = context.getString(R.string.nodata);
  this.serial = context.getString(R.string.nodata);
  this.hardware = context.getString(R.string.nodata);
  this.owner = context.getString(R.string.nodata);
  this.note = context.getString(R.string.nodata);
  this.alarm = context.getString(R.string.nodata);
  this.geofence = context.getString(R.string.nodata);
  this.zone = context.getString(R.string.nodata);
  this.locked = false;
  this.online = false;
  this.unused0 = 0;
  this.unused1 = 0;
  this.unused2 = 0;
  this.unused3 = 0;
  this.unused4 = 0;
  this.unused5 = false;
  this.unused6 = false;
 }

}
