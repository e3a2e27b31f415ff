/**
 * Account settings held for the whole run. accountId is the linked account, null while none is
 * known; an empty string means the player has none, and the world map then offers no join item.
 */
public final class Settings {
	public static String accountId;
}
