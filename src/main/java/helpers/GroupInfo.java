package helpers;

/** The devices list's group information (field groupInfo); the screen calls no member of it. */
public class GroupInfo {
}
