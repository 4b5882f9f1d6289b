package app.tracker;

import android.content.Context;

import ru.soltetix.gps_iot.R;

/**
 * Every report field is text, even distances, speeds, voltages and counts, so each can carry the
 * localized nodata string until a real value is assigned.
 */
public class ReportData
{
 public String deviceName = null;
 public String deviceId = null;
 public String reportDate = null;
 public String reportTime = null;
 public String reportType = null;
 public String reportTitle = null;
 public String reportStatus = null;
 public String reportSummary = null;
 public String reportSource = null;
 public String reportLevel = null;
 public String reportCode = null;
 public String reportNote = null;
 public String reportPath = null;
 public String reportUrl = null;
 public String reportFormat = null;
 public String reportSize = null;
 public String reportHash = null;
 public String reportOwner = null;
 public String reportStart = null;
 public String reportEnd = null;
 public String reportDistance = null;
 public String reportDuration = null;
 public String reportSpeed = null;
 public String reportFuel = null;
 public String reportTemp = null;
 public String reportVoltage = null;
 public String reportCount = null;
 public String reportAlarm = null;
 public String reportZone = null;
 public String reportEvent = null;
 public String reportTrip = null;
 public String reportStop = null;
 public String reportLimit = null;
 public String reportRoute = null;
 public String reportDriver = null;
 public String reportVehicle = null;
 public int pageIndex = -1;
 public int pageSize = -1;

 /**
  * Requires a non-null Context. Every text field is overwritten with nodata, so none is null after
  * construction.
  */
 public ReportData(Context context)
 {
  this.deviceName = context.getString(R.string.nodata);
  this.deviceId = context.getString(R.string.nodata);
  this.reportDate = context.getString(R.string.nodata);
  this.reportTime = context.getString(R.string.nodata);
  this.reportType = context.getString(R.string.nodata);
  this.reportTitle = context.getString(R.string.nodata);
  this.reportStatus = context.getString(R.string.nodata);
  this.reportSummary = context.getString(R.string.nodata);
  this.reportSource = context.getString(R.string.nodata);
  this.reportLevel = context.getString(R.string.nodata);
  this.reportCode = context.getString(R.string.nodata);
  this.reportNote = context.getString(R.string.nodata);
  this.reportPath = context.getString(R.string.nodata);
  this.reportUrl = context.getString(R.string.nodata);
  this.reportFormat = context.getString(R.string.nodata);
  this.reportSize = context.getString(R.string.nodata);
  this.reportHash = context.getString(R.string.nodata);
  this.reportOwner = context.getString(R.string.nodata);
  this.reportStart = context.getString(R.string.nodata);
  this.reportEnd = context.getString(R.string.nodata);
  this.reportDistance = context.getString(R.string.nodata);
  this.reportDuration = context.getString(R.string.nodata);
  this.reportSpeed = context.getString(R.string.nodata);
  this.reportFuel = context.getString(R.string.nodata);
  this.reportTemp = context.getString(R.string.nodata);
  this.reportVoltage = context.getString(R.string.nodata);
  this.reportCount = context.getString(R.string.nodata);
  this.reportAlarm = context.getString(R.string.nodata);
  this.reportZone = context.getString(R.string.nodata);
  this.reportEvent = context.getString(R.string.nodata);
  this.reportTrip = context.getString(R.string.nodata);
  this.reportStop = context.getString(R.string.nodata);
  this.reportLimit = context.getString(R.string.nodata);
  this.reportRoute = context.getString(R.string.nodata);
  this.reportDriver = context.getString(R.string.nodata);
  this.reportVehicle = context.getString(R.string.nodata);
  // pageIndex and pageSize stay -1, a value no zero-based page index or positive page size takes.
  this.pageIndex = -1;
  this.pageSize = -1;
 }
}
