/*
 * Checks three rules against Robolectric's application context: which strings the address
 * validator accepts, when the newsletter reminder falls due from the times kept in settings, and
 * which result codes backup and restore return. Each test changes stored settings, databases or
 * files one step at a time and asserts after each step. Each result therefore depends on the steps
 * before it in the same method, and reordering the lines changes what is being tested.
 */
package net.norsano.android.launchx.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import net.norsano.android.launchx.free.db.WidgetsDb;
import net.norsano.android.launchx.free.utils.EmailValidator;
import net.norsano.android.launchx.free.utils.LXBackupManager;
import net.norsano.android.launchx.free.utils.LXBackupManager.BackupResult;
import net.norsano.android.launchx.free.widget.LXWidgetConfigure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The rules the main screen's jobs rest on: the newsletter's address check and reminder, the backup's results. */
@RunWith(RobolectricTestRunner.class)
public class LaunchXRulesTest {

	/**
	 * Robolectric's application, whose settings, databases and emulated storage the runner resets
	 * between tests, so each test starts from nothing stored.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void emailNeedsOneAtANonEmptyNameAndADottedDomainOfThreeOrMore() {
		assertTrue(EmailValidator.isValid("anna@example.com"));
		assertTrue(EmailValidator.isValid("a@b.c"));
		assertFalse(EmailValidator.isValid("anna.example.com"));
		assertFalse(EmailValidator.isValid("anna@mail@example.com"));
		assertFalse(EmailValidator.isValid("@example.com"));
		assertFalse(EmailValidator.isValid("anna@"));
		assertFalse(EmailValidator.isValid("anna@b."));
		assertFalse(EmailValidator.isValid("anna@localhost"));
	}

	@Test
	public void newsletterReminderIsDueOnlyMoreThanSevenDaysAfterNotNowAndNeverAfterNeverOrSubscribing() {
		long now = System.currentTimeMillis();
		// The reminder interval comes from the activity's constant, so the test follows it if that
		// constant changes.
		long week = LaunchX.NEWSLETTER_SUBSCRIPTION_REMINDER_MS;
		// never asked: not due at start, due where a dialog chains it
		assertFalse(LaunchX.isNewsletterReminderTimeElapsed(context, true));
		assertTrue(LaunchX.isNewsletterReminderTimeElapsed(context, false));
		// Setting "not now" a minute less than an interval ago leaves the elapsed time one minute
		// short, so it is not due; the next setting is one second past the interval, so it is due.
		LXWidgetConfigure.setNewsletterNotNow(context, now - week + 60000);
		assertFalse(LaunchX.isNewsletterReminderTimeElapsed(context, true));
		LXWidgetConfigure.setNewsletterNotNow(context, now - week - 1000);
		assertTrue(LaunchX.isNewsletterReminderTimeElapsed(context, true));
		// The never value wins even in the chained case (false), which with no stored time had
		// returned true.
		LXWidgetConfigure.setNewsletterNotNow(context, LaunchX.NEWSLETTER_SUBSCRIPTION_NEVER);
		assertFalse(LaunchX.isNewsletterReminderTimeElapsed(context, false));
		// An elapsed time is stored again, so the subscribed flag alone must be what makes the
		// result false.
		LXWidgetConfigure.setNewsletterNotNow(context, now - week - 1000);
		LXWidgetConfigure.setNewsletterSubscribed(context);
		assertFalse(LaunchX.isNewsletterReminderTimeElapsed(context, false));
	}

	/**
	 * Writes one widget row so the widgets database exists and createBackup has something to copy.
	 */
	private void saveAWidget() {
		WidgetsDb widgetsDb = new WidgetsDb(context);
		widgetsDb.open();
		widgetsDb.addWidget("W", 41, 5, 1, 1, 1, true, true, 70, 100, 0, false, 7, false, false, true, 0, 0, false, true, null);
		widgetsDb.close();
	}

	@Test
	public void backupAndRestoreResultCodes() throws Exception {
		// Before any storage state is set, Robolectric does not report external storage as
		// mounted, so both calls stop at the storage check.
		assertEquals(BackupResult.EXTERNAL_STORAGE_UNAVAILABLE, LXBackupManager.createBackup(context));
		assertEquals(BackupResult.EXTERNAL_STORAGE_UNAVAILABLE, LXBackupManager.restoreBackup(context));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Storage is now mounted, but no database has been created yet and no backup folder
		// exists, which gives the next two codes.
		assertEquals(BackupResult.NO_DATABASES, LXBackupManager.createBackup(context));
		assertEquals(BackupResult.NO_BACKUP_FOUND, LXBackupManager.restoreBackup(context));

		saveAWidget();
		File backupDir = new File(Environment.getExternalStorageDirectory(), "LaunchX_Backup");
		assertTrue(backupDir.createNewFile()); // a file where the folder should go
		assertEquals(BackupResult.ERROR_CREATING_BACKUP_DIR, LXBackupManager.createBackup(context));
		assertTrue(backupDir.delete());
		assertEquals(BackupResult.SUCCESS, LXBackupManager.createBackup(context));
		assertEquals(BackupResult.SUCCESS, LXBackupManager.restoreBackup(context));

		File databases = context.getDatabasePath("WidgetsDb").getParentFile();
		// Every file is removed first because File.delete returns false on a directory that is not
		// empty.
		for (File db : databases.listFiles()) {
			assertTrue(db.delete());
		}
		assertTrue(databases.delete()); // nowhere to copy to
		assertEquals(BackupResult.ERROR_COPYING, LXBackupManager.restoreBackup(context));
	}
}
