package app.tracker;

public class ServerConfig
{
 public String login = "";
 public String password = "";
 public int port = -1;
 public String host = "";
 public String path = "";

 /**
  * Fields keep their initial values: empty strings and port -1.
  */
 public ServerConfig() {}
}
