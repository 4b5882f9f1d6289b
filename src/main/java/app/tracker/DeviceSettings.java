/*
 * Holds one tracker's settings and status readings as public fields, and its only code is a
 * constructor that seeds defaults. Callers create an instance with a Context, then read and write
 * the fields directly; there are no setters, checks or shared state. The Context serves only to
 * fetch the localized nodata string, which the constructor writes into most configuration text
 * fields and a chosen set of status fields. Other fields keep their initializers: many text fields
 * stay null, the APN, MNC, balance, phoneN and phone2N fields stay empty, and the numbers stay 0,
 * -1 or 1.
 */
package app.tracker;

import android.content.Context;

import ru.soltetix.gps_iot.R;

/**
 * No member validates what is stored, so ranges and formats of every field depend on the code that
 * assigns it.
 */
public class DeviceSettings
{
 /**
  * The constructor never touches registered, panicN, alarmN, the -1 fields from
  * wifiMode to powerMode, or lastUpdateTime, so they keep these initial values.
  */
 public long registered = -1;
 public int panicN = 0;
 public int alarmN = 0;
 public int wifiMode = -1;
 public int gsmMode = -1;
 public int volumeLevel = -1;
 public int sensitivity = -1;
 public int gprsMode = -1;
 public int powerMode = -1;
 /**
  * pinCode, callBackNumber, smsText and smsRecipient start null, but the constructor gives each
  * the nodata text, so null does not survive construction there.
  */
 public String pinCode = null;
 public String callBackNumber = null;
 public String smsText = null;
 public String smsRecipient = null;
 public int externalPowerN = 0;
 public long lastUpdateTime = 0;
 /**
  * The four APN fields start as empty strings and the constructor never assigns them, so a new
  * instance holds "" there rather than null or nodata.
  */
 public String apnName = "";
 public String apnUser = "";
 public String apnPassword = "";
 public String apnServer = "";
 public String protocol = null;
 public String timeFormat = null;
 public String relayState = null;
 public String outputState = null;
 public String inputState = null;

 public String serverHost = null;
 public String serverPort = null;

 public String userName = null;
 public String passwordCode = null;
 public String keyCode = null;

 public String language = null;
 public String timeZone = null;
 public String units = null;
 public String speedLimit = null;
 public String geofenceRadius = null;
 public String alarmTone = null;
 public String ringCount = null;
 public String wakeUpPhone = null;
 public String keyDelay = null;
 public String ledState = null;
 public String buzzerState = null;
 public String emailAddress = null;
 public String emailPassword = null;
 public String emailPort = null;
 public String emailFrom = null;
 public String emailSubject = null;
 public String emailBody = null;
 public String ftpHost = null;
 public String ftpUser = null;
 public String ftpPassword = null;
 public String ftpPath = null;
 public String ftpPort = null;
 public String dnsServer = null;
 public String dnsBackup = null;
 public String proxyHost = null;
 public String proxyPort = null;
 public String proxyUser = null;
 public String proxyPassword = null;
 public String vpnHost = null;
 public String vpnUser = null;
 public String vpnPassword = null;
 public String ntpServer = null;
 public String logLevel = null;
 public String logPath = null;
 public String firmwarePath = null;
 public String firmwareUrl = null;
 public String configUrl = null;
 public String configHash = null;
 public String certName = null;
 public String certPath = null;
 public String keyPath = null;
 public String keyPassphrase = null;
 public String cellId = null;
 public String lac = null;
 public String mccMnc = null;
 public String imsi = null;
 public int iconColor = 0;
 public int iconType = 0;
 public int azimuth = 0;
 public int modeD = 0;
 public int placeChanged = 0;
 public int modeF = 0;
 public String charger = null;
 public String heater = null;
 public int chargerOn = 0;
 public int heaterOn = 0;
 public String lbs = null;
 public String gsmTimestamp = null;
 public int height = 0;
 public int alarmDate11Raw = 0;
 public int alarmDate21Raw = 0;
 public int interval1Raw = 0;
 public int interval2Raw = 0;
 public String mnc = "";
 public String currentMnc = "";
 public String sim1Mnc = "";
 public String sim1Balance = "";
 public String sim2Mnc = "";
 public String sim2Balance = "";
 public int simCount = 1;
 public int usedSim = 1;
 public String phoneN = "";
 public String phone2N = "";
 public int hasExtPowerInfo = 0;
 public int hasUsbPowerInfo = 0;
 public int extPower = 0;
 public int usbPower = 0;
 public int hasHeater = 0;
 public int heaterRaw = 0;
 public String firmwareVersion = "";
 public int sleepMode = 0;
 /**
  * From smsCenter down, the constructor fills only deviceDescr, mileage, maxSpeed, moveDuration,
  * lat, lng, gsm, on, off30Days, satellites, temperature, speed, batteryMah, alwaysOn and timeOff
  * with nodata; every other text field from here to address is still null after construction, so
  * code reading them must handle null.
  */
 public String smsCenter = null;
 public String phone2 = null;
 public String fuelCalk = null;
 public String mileage = null;
 public String avgSpeed = null;
 public String maxSpeed = null;
 public String moveDuration = null;
 public String fuel = null;
 public String stopDuration = null;
 public int deviceId = 0;
 public int deviceMemberId = 0;
 /**
  * deviceRegistered starts at 0 while registered starts at -1, so the two fields do not share one
  * unset marker.
  */
 public long deviceRegistered = 0;
 public String deviceImei = null;
 public String deviceDescr = null;
 public int deviceType = 0;
 public String devicePhone = null;
 public int deviceOwner = 0;
 public int delegateCount = 0;
 public int deviceDelegateLimited = 0;
 public String deviceLimitEdit = null;
 public int serverDeviceId = 0;
 public String lbsRadius = null;
 public String lat = null;
 public String lng = null;
 public String lbsGps = null;
 public String gsm = null;
 public String on = null;
 public String off30Days = null;
 public String onText = null;
 public String ignition = null;
 public String satellites = null;
 public String temperature = null;
 public String speed = null;
 public int speedState = 0;
 public String externalPower = null;
 public String internalPower = null;
 public String batteryMah = null;
 public String timestamp = null;
 public String coordTimestamp = null;
 /**
  * timestampTz is a long left at 0; the constructor also leaves the text fields timestamp and
  * coordTimestamp at null.
  */
 public long timestampTz = 0;
 public String panic = null;
 public String alarm = null;
 public String textInfo = null;
 public String textInfoPak = null;
 public String textInfoTs = null;
 public String alwaysOnText = null;
 public String alwaysOn = null;
 public String englishMode = null;
 public String timeOff = null;
 public String agpsEnabled = null;
 public String blackBoxEnabled = null;
 public String smsWaitTimeGsmRegistration = null;
 public String smsWaitTimeBeforeSleep = null;
 public String audioCheckMaxTime = null;
 public String satelliteSearchMaxTime = null;
 public String smsMode = null;
 public String batteryNotify = null;
 public String hijackNotify = null;
 public String externalPowerWorkingMode = null;
 public String externalInputWorkingMode = null;
 public String buttonWorkingMode = null;
 public String accWorkingMode = null;
 public String accNotifyMode = null;
 public String accSensitivity = null;
 public String accIdleTime = null;
 public String alarmDate11 = null;
 public String alarmDate12 = null;
 public String interval1 = null;
 public String workingMode1 = null;
 public String workingDesc1 = null;
 public String alarmDate21 = null;
 public String alarmDate22 = null;
 public String interval2 = null;
 public String workingMode2 = null;
 public String workingDesc2 = null;
 public String address = null;

 /**
  * The body runs after the field initializers, so each assignment here replaces the initializer;
  * where both give the same value, changing only the initializer has no effect. The context is
  * read once per text field through getString and is not stored.
  */
 public DeviceSettings(Context context)
 {
  this.serverHost = context.getString(R.string.nodata);
  // protocol gets the literal "0" instead of the nodata text, so a check for nodata will not treat
  // it as unset.
  this.protocol = "0";
  this.serverPort = context.getString(R.string.nodata);
  this.userName = context.getString(R.string.nodata);
  this.passwordCode = context.getString(R.string.nodata);
  this.pinCode = context.getString(R.string.nodata);
  this.language = context.getString(R.string.nodata);
  this.timeZone = context.getString(R.string.nodata);
  this.timeFormat = context.getString(R.string.nodata);
  this.units = context.getString(R.string.nodata);
  this.speedLimit = context.getString(R.string.nodata);
  this.geofenceRadius = context.getString(R.string.nodata);
  this.alarmTone = context.getString(R.string.nodata);
  this.ringCount = context.getString(R.string.nodata);
  // externalPowerN is numeric, so among the text defaults it is set to 0, the same as its
  // initializer.
  this.externalPowerN = 0;
  this.callBackNumber = context.getString(R.string.nodata);
  this.wakeUpPhone = context.getString(R.string.nodata);
  this.keyCode = context.getString(R.string.nodata);
  this.keyDelay = context.getString(R.string.nodata);
  this.relayState = context.getString(R.string.nodata);
  this.outputState = context.getString(R.string.nodata);
  this.inputState = context.getString(R.string.nodata);
  this.ledState = context.getString(R.string.nodata);
  this.buzzerState = context.getString(R.string.nodata);
  this.smsText = context.getString(R.string.nodata);
  this.smsRecipient = context.getString(R.string.nodata);
  this.emailAddress = context.getString(R.string.nodata);
  // emailPassword and emailPort likewise take the literal "0", not nodata.
  this.emailPassword = "0";
  this.emailPort = "0";
  this.emailFrom = context.getString(R.string.nodata);
  this.emailSubject = context.getString(R.string.nodata);
  this.emailBody = context.getString(R.string.nodata);
  this.ftpHost = context.getString(R.string.nodata);
  this.ftpUser = context.getString(R.string.nodata);
  this.ftpPassword = context.getString(R.string.nodata);
  this.ftpPath = context.getString(R.string.nodata);
  this.ftpPort = context.getString(R.string.nodata);
  this.dnsServer = context.getString(R.string.nodata);
  this.dnsBackup = context.getString(R.string.nodata);
  this.proxyHost = context.getString(R.string.nodata);
  this.proxyPort = context.getString(R.string.nodata);
  this.proxyUser = context.getString(R.string.nodata);
  this.proxyPassword = context.getString(R.string.nodata);
  this.vpnHost = context.getString(R.string.nodata);
  this.vpnUser = context.getString(R.string.nodata);
  this.vpnPassword = context.getString(R.string.nodata);
  this.ntpServer = context.getString(R.string.nodata);
  this.logLevel = context.getString(R.string.nodata);
  this.logPath = context.getString(R.string.nodata);
  this.firmwarePath = context.getString(R.string.nodata);
  this.firmwareUrl = context.getString(R.string.nodata);
  this.configUrl = context.getString(R.string.nodata);
  this.configHash = context.getString(R.string.nodata);
  this.certName = context.getString(R.string.nodata);
  this.certPath = context.getString(R.string.nodata);
  this.keyPath = context.getString(R.string.nodata);
  this.keyPassphrase = context.getString(R.string.nodata);
  this.cellId = context.getString(R.string.nodata);
  this.lac = context.getString(R.string.nodata);
  this.mccMnc = context.getString(R.string.nodata);
  this.imsi = context.getString(R.string.nodata);
  // iconColor through interval2Raw are all reassigned 0, matching their initializers, so a new
  // instance reads 0 in each.
  this.iconColor = 0;
  this.iconType = 0;
  this.azimuth = 0;
  this.modeD = 0;
  this.placeChanged = 0;
  this.modeF = 0;
  // charger and heater get the nodata text, while their numeric partners chargerOn and heaterOn
  // below are set to 0.
  this.charger = context.getString(R.string.nodata);
  this.heater = context.getString(R.string.nodata);
  this.chargerOn = 0;
  this.heaterOn = 0;
  this.lbs = context.getString(R.string.nodata);
  this.gsmTimestamp = context.getString(R.string.nodata);
  this.height = 0;
  this.alarmDate11Raw = 0;
  this.alarmDate21Raw = 0;
  this.interval1Raw = 0;
  this.interval2Raw = 0;
  // The MNC and balance fields repeat their "" initializers, so they stay empty, not nodata.
  this.mnc = "";
  this.currentMnc = "";
  this.sim1Mnc = "";
  this.sim1Balance = "";
  this.sim2Mnc = "";
  this.sim2Balance = "";
  // simCount and usedSim are the only numeric fields here that default to 1 instead of 0 or -1.
  this.simCount = 1;
  this.usedSim = 1;
  // phoneN, phone2N and firmwareVersion are also reset to "", so they stay empty rather than
  // nodata.
  this.phoneN = "";
  this.phone2N = "";
  this.hasExtPowerInfo = 0;
  this.hasUsbPowerInfo = 0;
  this.extPower = 0;
  this.usbPower = 0;
  this.hasHeater = 0;
  this.heaterRaw = 0;
  this.firmwareVersion = "";
  // These fifteen assignments are the only ones for fields declared after firmwareVersion;
  // everything else in that part keeps its initial null, 0 or -1.
  this.deviceDescr = context.getString(R.string.nodata);
  this.mileage = context.getString(R.string.nodata);
  this.maxSpeed = context.getString(R.string.nodata);
  this.moveDuration = context.getString(R.string.nodata);
  this.lat = context.getString(R.string.nodata);
  this.lng = context.getString(R.string.nodata);
  this.gsm = context.getString(R.string.nodata);
  this.on = context.getString(R.string.nodata);
  this.off30Days = context.getString(R.string.nodata);
  this.satellites = context.getString(R.string.nodata);
  this.temperature = context.getString(R.string.nodata);
  this.speed = context.getString(R.string.nodata);
  this.batteryMah = context.getString(R.string.nodata);
  this.alwaysOn = context.getString(R.string.nodata);
  this.timeOff = context.getString(R.string.nodata);
 }

}
