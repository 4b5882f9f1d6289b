package app.tracker;

public class ServerConfig
{
 public String lat = "";
 public String lng = "";
 public int speed = -1;
 public String time = "";
 public String message = "";

 /**
  * Fields keep their initial values: empty strings and speed -1.
  */
 public ServerConfig() {}
}
