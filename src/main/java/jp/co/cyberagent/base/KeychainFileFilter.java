/*
 * Filename filter that FilePersister uses to find legacy keychain files. In staging it accepts the
 * prefix followed by dev, develop, stg or staging and ".dat"; elsewhere it accepts only the exact
 * name prefix + ".dat".
 */
package jp.co.cyberagent.base;

import java.io.File;
import java.io.FilenameFilter;

class KeychainFileFilter implements FilenameFilter {

	final FilePersister owner;
	final String prefix;

	KeychainFileFilter(final FilePersister owner, final String prefix) {
		this.owner = owner;
		this.prefix = prefix;
	}

	@Override
	public boolean accept(final File dir, final String name) {

		final boolean result;

		if (Base.Environment.STAGING == owner.environment) {
			result = name.matches(prefix + "(dev|develop|stg|staging)\\.dat");
		} else {
			result = name.equals(prefix + ".dat");
		}

		return result;
	}

}
