/*
 * Lists the aliases of a keystore file, one per line in sorted order. The command-line options are
 * parsed into KeytoolConfig, which names the keystore and a password file. Both files must exist
 * before anything is loaded. The password is read from the file and the Bouncy Castle provider is
 * registered if it is not already installed. The keystore is then opened as type BKS, and its
 * aliases are collected, sorted and printed.
 */
package com.cysatro.rmc.actions;

import com.jalmenia.common.cli.Argument;
import com.jalmenia.common.cli.ArgumentSet;
import com.jalmenia.common.cli.CommandParser;
import com.jalmenia.common.io.file.FileUtils;
import com.jalmenia.common.logging.Logger;
import com.jalmenia.common.security.KeyStoreManager;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;
import java.util.Enumeration;
import java.util.TreeSet;

import org.apache.commons.cli.ParseException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KeytoolAction extends AbstractClientAction {
	/* (non-Javadoc)
	 * @see com.cysatro.rmc.actions.Action#execute(java.lang.String[])
	 */
	@Override
	public void execute(String[] args) {
		// The option set comes from the @Argument fields of KeytoolConfig; build() runs before
		// help printing or parsing uses it.
		CommandParser parser = new CommandParser(KeytoolConfig.class, true);
		try {
			parser.build();
			// Help is checked on the raw arguments before parse, so -h prints usage and returns
			// even when other options would not parse.
			if(CommandParser.hasHelp(args)) {
				parser.printHelp("java -jar rmc.jar -c Keytool");
				return;
			}
			KeytoolConfig config = (KeytoolConfig) parser.parse(args);
			// Omitted options take the annotation defaults iCA.bks and iCA.passwd, which as
			// relative paths resolve against the working directory.
			File keystoreFile = new File(config.getKeystore());
			File passwdFile = new File(config.getPasswordFile());
			// A missing file is logged and the method returns without printing any alias.
			if(!keystoreFile.exists()) {
				Logger.error("Keystore file doesn't exist:", keystoreFile.getAbsolutePath());
				return;
			}
			if(!passwdFile.exists()) {
				Logger.error("Password file doesn't exist:", passwdFile.getAbsolutePath());
				return;
			}
			// The file content becomes the keystore password; a line break that ends the file is
			// not part of it.
			String passwd = FileUtils.toString(passwdFile).replaceFirst("\\r?\\n\\z", "");

			// The provider is added only when none named BC is installed; the BKS type opened
			// below depends on it.
			if(null == Security.getProvider("BC"))
				Security.addProvider(new BouncyCastleProvider());
			KeyStoreManager ksm = new KeyStoreManager(keystoreFile, passwd.toCharArray(), "BKS");
			KeyStore ks = ksm.getKeyStore();
			Enumeration<String> alias = ks.aliases();
			// The TreeSet sorts aliases in natural String order, so aliases "b" and "a" print as
			// a, then b.
			TreeSet<String> set = new TreeSet<String>();
			while(alias.hasMoreElements())
				set.add(alias.nextElement());
			for(String entry : set)
				System.out.println(entry);
		} catch (ParseException e) {
			System.out.println(e.getMessage());
			parser.printHelp("java -jar rmc.jar -c Keytool");
		} catch (IOException e) {
			Logger.error(e);
		} catch (GeneralSecurityException e) {
			Logger.error(e);
		}
	}

	@ArgumentSet
	public static final class KeytoolConfig {
		@Argument(shortName = "h",description="help", hasArg=false, required=false, defaultValue="")
		private boolean help;

		/**
		 * With no option given, the keystore is iCA.bks in the working directory.
		 */
		@Argument(description="iCA keystore file path", hasArg=true, required=false, defaultValue="iCA.bks")
		private String keystore;

		@Argument(description="iCA keystore password file", hasArg=true, required=false, defaultValue="iCA.passwd")
		private String passwordFile;

		/**
		 * @param help the help to set
		 */
		public void setHelp(boolean help) {
			this.help = help;
		}

		/**
		 * @return the help
		 */
		public boolean isHelp() {
			return help;
		}

		/**
		 * @param keystore the keystore to set
		 */
		public void setKeystore(String keystore) {
			this.keystore = keystore;
		}

		/**
		 * @return the keystore
		 */
		public String getKeystore() {
			return keystore;
		}

		/**
		 * @param passwordFile the passwordFile to set
		 */
		public void setPasswordFile(String passwordFile) {
			this.passwordFile = passwordFile;
		}

		/**
		 * @return the passwordFile
		 */
		public String getPasswordFile() {
			return passwordFile;
		}
	}
}
