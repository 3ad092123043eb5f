/*
 * Robolectric tests of setting a track as ringtone, notification or alarm sound from the row menu,
 * with storage mounted before each test. They cover the copy and the default for each type, the
 * order of the write-settings and storage permission requests, declining a rationale, and the
 * refusals for streams, missing storage and a device without telephony.
 */
package com.ralnofen.salimbahanan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;

public class RingtoneTest extends ScreenFixture {

	@Before
	public void mountStorage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	private void grantStorage() {
		shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private void writeSettings(int mode) {
		AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
		// Sets the write-settings app op for this app's uid: MODE_ERRORED refuses it and
		// MODE_ALLOWED allows it.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
	}

	private void answer(int button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(button).performClick();
		// Runs pending work so the click's effects land before the next step.
		host.run();
	}

	@Test
	public void eachKindOfSoundIsCopiedRegisteredAndMadeTheDefault() throws Exception {
		grantStorage();
		// Menu entries 1, 2 and 3 on row 0 pair with ringtone, notification and alarm.
		int[][] kinds = {
			{ 1, RingtoneManager.TYPE_RINGTONE }, { 2, RingtoneManager.TYPE_NOTIFICATION }, { 3, RingtoneManager.TYPE_ALARM }
		};
		for (int[] kind : kinds) {
			choose(0, kind[0]);
			host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, kind[1]) != null);
			Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, kind[1]);
			try (InputStream in = host.app.getContentResolver().openInputStream(sound)) {
				// The default sound for each type must read back as the whole 16128-byte track.
				assertEquals(16128, in.readAllBytes().length);
			}
		}
	}

	@Test
	public void writeSettingsIsAskedForFirstThenStorageWithItsRationale() {
		writeSettings(AppOpsManager.MODE_ERRORED);
		choose(0, 2);
		// With write settings refused, the dialog's positive button opens the system screen for
		// that permission, expecting a result.
		answer(DialogInterface.BUTTON_POSITIVE);
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		// Returning from settings with the op now allowed moves on to storage, and the rationale
		// flag makes the app explain first.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		host.run();
		answer(DialogInterface.BUTTON_POSITIVE);
		// The permission request code equals the chosen entry, 2, so the result can resume that
		// kind of sound.
		assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
		grantStorage();
		screen.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		host.await(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION) != null);
	}

	@Test
	public void decliningTheRationaleClearsTheRequest() {
		shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
				Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
		choose(0, 3);
		answer(DialogInterface.BUTTON_NEGATIVE);
		// Declining the rationale requests nothing, and a later result with that code starts no
		// service.
		assertNull(shadowOf(screen).getLastRequestedPermission());
		screen.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		host.run();
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void aStreamNoStorageAndNoTelephonyAreRefused() {
		grantStorage();
		choose(3, 1);
		// Row 3 holds a live stream.
		assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		choose(0, 2);
		assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		choose(0, 1);
		// Telephony is removed after the request but before its result, so the check at result
		// time gives the no-phone toast, and the ringtone entry is hidden.
		shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertNull(contextItem(0, 1));
		screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertEquals("This device has no phone to set a ringtone for", ShadowToast.getTextOfLatestToast());
	}
}
