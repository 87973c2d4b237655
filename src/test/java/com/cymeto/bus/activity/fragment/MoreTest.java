/*
 * Tests the more page and the update download service. Feedback goes through a local Mailbox
 * server whose port the mail library reads from a system property, and the After hook stops the
 * server when a test created one. The download tests build DownloadAppService directly and find
 * its request in the shadow DownloadManager by the service's download_id. They write a finished
 * archive with a chosen signature, then broadcast the completion and check which cases start an
 * install.
 */
package com.cymeto.bus.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.webkit.WebView;
import android.widget.EditText;

import com.cymeto.bus.AppTest;
import com.cymeto.bus.Mailbox;
import com.cymeto.bus.R;
import com.cymeto.bus.activity.BusplayActivity;
import com.cymeto.bus.activity.IntroductionActivity;
import com.cymeto.bus.activity.utils.DownloadAppService;
import com.cymeto.bus.utils.Constants;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 15 and 16: the more page and the update download. */
public class MoreTest extends AppTest {

	/**
	 * Set only by tests that start from the more page; mailbox stays null unless a test sends
	 * mail, which stopMailbox checks.
	 */
	private BusplayActivity main;
	private Mailbox mailbox;

	@After
	public void stopMailbox() throws Exception {
		if (mailbox != null) {
			mailbox.stop();
		}
	}

	/**
	 * Opens the feedback dialog, types the text and sends it; the dialog must close on send even
	 * when the text is blank.
	 */
	private void suggest(String text) {
		main.findViewById(R.id.fm_bt_suggest).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.message)).setText(text);
		dialog.findViewById(R.id.send).performClick();
		assertFalse(dialog.isShowing());
	}

	private void waitForToast(final String text) {
		waitFor(text, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return text.equals(lastToast());
			}
		});
	}

	@Test
	public void feedbackIsMailedAndBlankTextSendsNothing() throws Exception {
		// Built with the same address and password resources that the app reads.
		mailbox = new Mailbox(app.getString(R.string.email), app.getString(R.string.pass));
		// R.string.service names the SMTP host, which stubs/hosts points at this machine
		System.setProperty("mail.smtp.port", String.valueOf(mailbox.port()));
		main = firstStart(0);
		suggest("站点名称有误");
		waitForToast("发送成功,谢谢您的支持,我们会尽快改进……");
		// The assertions read a mail as subject, body and recipient list; the subject ends with
		// the current city name.
		String[] mail = mailbox.received().get(0);
		assertTrue(mail[0].endsWith("——东城市"));
		assertEquals("站点名称有误", mail[1]);
		assertEquals("[" + app.getString(R.string.email) + "]", mail[2]);

		// Blank text sends nothing. The short sleep gives a background send time to arrive before
		// the count is checked.
		suggest("   ");
		idle();
		Thread.sleep(300);
		assertEquals(1, mailbox.received().size());

		// With the server stopped, the next send fails and the failure toast appears.
		mailbox.stop();
		suggest("再试一次");
		waitForToast("发送失败,请重试……");
	}

	@Test
	public void storedVersionIsShownAndAnEqualOneIsTheLatest() {
		// The first start stores the version fetched in the background, and the later start shows
		// it on the more page.
		firstStart(0);
		waitFor("the version check", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return app.getVersion() != null;
			}
		});
		main = laterStart();
		assertEquals("当前版本: 1.0", text(main, R.id.fm_tv_appversion));
		main.findViewById(R.id.fm_bt_checkupdate).performClick();
		waitForToast("已经是最新版本!");
	}

	@Test
	public void aNewerVersionOffersTheDownload() throws Exception {
		main = firstStart(0);
		// The version is raised after the start, so only the manual check sees 1.1 against the
		// stored 1.0.
		editData("<transit version=\"1.0\">", "<transit version=\"1.1\">");
		main.findViewById(R.id.fm_bt_checkupdate).performClick();
		waitFor("the update dialog", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检测到新版本!是否下载安装?", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(DownloadAppService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void introductionShowsItsPageAndGoesBack() {
		main = firstStart(0);
		main.findViewById(R.id.fm_bt_intro).performClick();
		IntroductionActivity intro = follow(main, IntroductionActivity.class);
		assertEquals(app.getString(R.string.soft_introduce_url),
				shadowOf((WebView) intro.findViewById(R.id.webview)).getLastLoadedUrl());
		intro.findViewById(R.id.intro_back).performClick();
		assertTrue(intro.isFinishing());
	}

	/**
	 * The service keeps the id it got when enqueueing, and the shadow manager returns the request
	 * made under that id.
	 */
	private DownloadManager.Request request(ServiceController<DownloadAppService> service) {
		return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(service.get().download_id);
	}

	private File archive(ServiceController<DownloadAppService> service) {
		return new File(shadowOf(request(service)).getDestination().getPath());
	}

	/** The service as the host runs it, its download finished at the request's destination. */
	private ServiceController<DownloadAppService> downloaded(String signature) throws Exception {
		// Marks the request successful and writes a two-byte file at its destination. It then
		// registers package info with the given signature for that path, so the service's
		// signature check reads this signer.
		ServiceController<DownloadAppService> service = Robolectric.buildService(DownloadAppService.class).create()
				.startCommand(0, 1);
		shadowOf(request(service)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		File archive = archive(service);
		// The destination's folders may not exist yet, so they are created before the write.
		archive.getParentFile().mkdirs();
		Files.write(archive.toPath(), new byte[] { 'P', 'K' });
		PackageInfo info = new PackageInfo();
		info.packageName = app.getPackageName();
		info.signatures = new Signature[] { new Signature(signature) };
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(archive.getPath(), info);
		return service;
	}

	/**
	 * Broadcasts the completion for the given id and runs the looper, so the service's receiver
	 * has handled it before the test asserts.
	 */
	private void complete(long id) {
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		idle();
	}

	@Test
	public void downloadIsEnqueuedAndOnlyItsOwnSignedArchiveIsInstalled() throws Exception {
		// The installed package gets a signature that the first archive matches and the second
		// does not.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("0a0b0c") };
		ServiceController<DownloadAppService> service = downloaded("0a0b0c");
		long id = service.get().download_id;
		assertEquals("http://www.bus-app.example/download/Bus.apk", shadowOf(request(service)).getUri().toString());
		// The id is also stored in the preferences as a string, under the key named by a resource.
		assertEquals(String.valueOf(id), app.getSharedPreferences(Constants.CONFIG, 0)
				.getString(app.getString(R.string.DOWNLOAD_ID), null));

		// another download's completion is ignored
		complete(id + 1);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(shadowOf(service.get()).isStoppedBySelf());

		complete(id);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(archive(service).getPath(), install.getData().getPath());
		// The install is started from a service rather than an activity, which is why the intent
		// carries the new-task flag and no other.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();

		// an archive of another signer is deleted, not installed
		service = downloaded("0d0e0f");
		complete(service.get().download_id);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(archive(service).exists());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();

		// a failed download installs nothing and ends the service
		service = Robolectric.buildService(DownloadAppService.class).create().startCommand(0, 1);
		// No archive is written here; only the request's status is set to failed.
		shadowOf(request(service)).setStatus(DownloadManager.STATUS_FAILED);
		complete(service.get().download_id);
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
	}
}
