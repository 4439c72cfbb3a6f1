// Stand-in for the Gigya social sign-in service (not served here): it signs in only the accounts
// a run registers (a provider sign-in such as "facebook" uses the provider as login id) and
// refuses all others. It keeps the session of the last sign-in until a logout ends it.
package com.gigya;

import java.util.HashMap;
import java.util.Map;

public final class SignInService {
	private static final Map<String, String[]> accounts = new HashMap<String, String[]>();
	private static String session;

	/** accountJson: {"UID":"...","name":"..."}. */
	public static synchronized void register(String loginId, String password, String accountJson) {
		accounts.put(loginId, new String[] { password, accountJson });
	}

	/** The account JSON, or null when refused. */
	public static synchronized String login(String apiKey, String loginId, String password) {
		String[] account = accounts.get(loginId);
		if (apiKey == null || apiKey.length() == 0 || account == null || !account[0].equals(password))
			return null;
		session = loginId;
		return account[1];
	}

	public static synchronized String socialLogin(String apiKey, String provider) {
		String[] account = accounts.get(provider);
		if (apiKey == null || apiKey.length() == 0 || account == null)
			return null;
		session = provider;
		return account[1];
	}

	public static synchronized void logout(String apiKey) {
		session = null;
	}

	/** The login id (or provider) signed in, or null. */
	public static synchronized String session() {
		return session;
	}
}
