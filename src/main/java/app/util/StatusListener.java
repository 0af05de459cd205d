package app.util;

/**
 * Is told when AttackerIpBlocker blocks an address.
 */
public interface StatusListener {
	void onEvent(String ip, AttackerIpBlocker.AttackType type, String msg);
}
