/*
 * Exercises DesignActivity under Robolectric by reading pixels. Each test opens a design for "Hi"
 * through Screens, acts on views or dispatches hand-built touch events, and then samples the
 * 306-pixel preview or the saved JPEG with is and extent. Colours are matched loosely per channel,
 * text is found by the box its colour fills, and the main looper is advanced after every event so
 * delayed work runs. Purchases are simulated by marking products bought in PlayStore before the
 * buy flow is replayed.
 */
package com.bravolix.instaswag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.PlayStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DesignActivityTest {
	/**
	 * Colours are 0xRRGGBB without alpha; is checks opacity separately.
	 */
	private static final int NAVY = 0x1A237E, TEAL = 0x00897B, ORANGE = 0xFFB74D, GREEN = 0x2E7D32,
			YELLOW = 0xFFEB3B, RED = 0xE53935, WHITE = 0xFFFFFF, DARK = 0x212121;
	/**
	 * The product that the locked-theme test marks as bought.
	 */
	private static final String PACK = "com.bravolix.instaswag2013.themepack1";

	@Test
	public void previewDrawsTheMessageOnThePromoThemeOverTheDefaultPhoto() throws Exception {
		DesignActivity design = Screens.design("Hi");
		Bitmap preview = Screens.preview(design);
		assertEquals(306, preview.getWidth());
		assertTrue(is(preview, 5, 5, NAVY) && is(preview, 50, 50, TEAL) && !is(preview, 200, 50, TEAL));
		// white text, centred in the box 148..296 from y 188
		int[] text = extent(preview, WHITE, 148, 188, 296, 306);
		// 222 is the middle of the box, (148 + 296) / 2, and the average of the text's left and
		// right edges must lie within 6 of it.
		assertEquals(222, (text[0] + text[2]) / 2, 6);
		assertEquals(19, ((VerticalSeekBar) design.findViewById(R.id.fontSizeBar)).getProgress());

		ViewGroup categories = design.findViewById(R.id.categoryList);
		assertEquals(2, categories.getChildCount());
		// The first category starts selected, shown by a yellow pixel at its corner; the second
		// carries a red mark at 52,52.
		assertTrue(is(background(categories.getChildAt(0)), 1, 1, YELLOW));
		assertTrue(is(background(categories.getChildAt(1)), 52, 52, RED));
		assertEquals(2, ((ViewGroup) design.findViewById(R.id.themeList)).getChildCount());
	}

	@Test
	public void pickingACategoryHighlightsItAndListsItsThemes() throws Exception {
		DesignActivity design = Screens.design("Hi");
		ViewGroup categories = design.findViewById(R.id.categoryList);
		categories.getChildAt(1).performClick();
		assertTrue(is(background(categories.getChildAt(1)), 1, 1, YELLOW));
		assertTrue(is(background(categories.getChildAt(1)), 52, 52, RED));
		// Selection moves, so only the picked category keeps the yellow corner.
		assertFalse(is(background(categories.getChildAt(0)), 1, 1, YELLOW));
		assertEquals(1, ((ViewGroup) design.findViewById(R.id.themeList)).getChildCount());
	}

	@Test
	public void pickingAThemeRedrawsWithItsPictureColourAlignmentAndBox() throws Exception {
		DesignActivity design = Screens.design("Hi");
		theme(design, 1);
		Bitmap preview = Screens.preview(design);
		assertTrue(is(preview, 5, 5, ORANGE) && is(preview, 50, 50, TEAL));
		// dark text, left in the box 20..286 from y 210
		int[] text = extent(preview, DARK, 20, 210, 286, 306);
		// Text that starts within 6 of the box's left edge at 20 and ends before 100 shows left
		// alignment.
		assertTrue(text[0] < 26 && text[2] < 100);
		assertEquals(14, ((VerticalSeekBar) design.findViewById(R.id.fontSizeBar)).getProgress());
	}

	@Test
	public void theVerticalSliderRedrawsTheTextAtMinimumPlusProgress() throws Exception {
		DesignActivity design = Screens.design("Hi");
		VerticalSeekBar slider = design.findViewById(R.id.fontSizeBar);
		int normal = textHeight(design);
		touch(slider, MotionEvent.ACTION_DOWN, 1, 1);
		// At y 1, VerticalSeekBar gives max minus (int) (max / height), which equals max when the
		// bar is taller than max pixels, so 32 is expected to be the top of the range.
		assertEquals(32, slider.getProgress());
		int top = textHeight(design);
		touch(slider, MotionEvent.ACTION_MOVE, 1, slider.getHeight());
		// At y equal to the height, the formula gives max - max = 0.
		assertEquals(0, slider.getProgress());
		// heights of the text at 45, 32 and 13
		assertTrue(top > normal && normal > textHeight(design));
		// 45 / 13 is about 3.46, and the measured ratio of pixel heights may miss it by up to 0.5.
		assertEquals(45f / 13, (float) top / textHeight(design), 0.5f);
	}

	@Test
	public void aPickedPhotoReplacesTheDefaultOneAndStaysWhenTheThemeChanges() throws Exception {
		DesignActivity design = Screens.design("Hi");
		design.findViewById(R.id.btn_back2library).performClick();
		IntentForResult picker = shadowOf(design).getNextStartedActivityForResult();
		// The started intent is a chooser, and the content request sits in its EXTRA_INTENT.
		Intent get = picker.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("image/*", get.getType());

		pick(design, picker, 400, 300);
		// At 50,50 the picked photo's red shows instead of the default teal.
		assertTrue(is(Screens.preview(design), 50, 50, 0xFF0000));
		theme(design, 1);
		assertTrue(is(Screens.preview(design), 50, 50, 0xFF0000));

		View preview = design.findViewById(R.id.designPreview);
		tap(preview, 50, 50);
		tap(preview, 50, 50);
		// Two quick taps on the preview are expected to open the picker again.
		assertNotNull(shadowOf(design).getNextStartedActivityForResult());
	}

	@Test
	public void aPickedPhotoIsSentAtAboutTwiceItsPreviewSize() throws Exception {
		// 1500 pixels preview at 1/3 and are sent at 1/2, so the blue from 600 starts by 450
		DesignActivity design = Screens.design("Hi");
		design.findViewById(R.id.btn_back2library).performClick();
		pick(design, shadowOf(design).getNextStartedActivityForResult(), 1500, 1500);
		design.findViewById(R.id.shareButton).performClick();
		assertTrue(is(sent("instaswagnbd.jpg"), 450, 100, 0x0000FF));
		// a small photo after it previews at 1/2 and is sent whole
		design.findViewById(R.id.btn_back2library).performClick();
		pick(design, shadowOf(design).getNextStartedActivityForResult(), 400, 300);
		design.findViewById(R.id.shareButton).performClick();
		assertTrue(is(sent("instaswagnbd1.jpg"), 350, 100, 0x0000FF));
	}

	/** Answers the photo picker with a photo that is red, and blue from two fifths of its width. */
	private static void pick(Activity design, IntentForResult picker, int width, int height)
			throws Exception {
		// Putting the width in the name keeps two picks in one test from sharing a file.
		File photo = new File(design.getCacheDir(), "photo" + width + ".png");
		Bitmap red = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		Canvas canvas = new Canvas(red);
		// Clipping confines drawColor to the right three fifths: for width 400, blue covers x 160
		// to 399.
		canvas.clipRect(width * 2 / 5, 0, width, height);
		canvas.drawColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(photo)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Delivers the file's uri as the picker's RESULT_OK answer, as if the user had chosen it.
		shadowOf(design).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(photo)));
	}

	private static Bitmap sent(String name) throws Exception {
		// Shared designs are read back from the InstaSwag folder in the public Pictures directory.
		File dir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "InstaSwag");
		try (FileInputStream in = new FileInputStream(new File(dir, name))) {
			return BitmapFactory.decodeStream(in);
		}
	}

	@Test
	public void touchesMoveTurnAndZoomThePhotoAndTheButtonMirrorsIt() throws Exception {
		DesignActivity design = Screens.design("Hi");
		design.findViewById(R.id.btn_reflect_horizontal).performClick();
		// Mirroring the 306-wide preview sends x 50 to about 306 - 50 = 256, which is why teal is
		// sampled at 250.
		assertTrue(is(Screens.preview(design), 250, 50, TEAL) && !is(Screens.preview(design), 50, 50, TEAL));

		design = Screens.design("Hi");
		View preview = design.findViewById(R.id.designPreview);
		// A one-finger drag of 40 pixels rightwards is expected to leave teal at 150 and none at
		// 50.
		touch(preview, MotionEvent.ACTION_DOWN, 50, 50);
		for (int x = 60; x <= 90; x += 10) {
			touch(preview, MotionEvent.ACTION_MOVE, x, 50);
		}
		touch(preview, MotionEvent.ACTION_UP, 90, 50);
		assertTrue(is(Screens.preview(design), 150, 50, TEAL) && !is(Screens.preview(design), 50, 50, TEAL));

		design = Screens.design("Hi");
		preview = design.findViewById(R.id.designPreview);
		tap(preview, 50, 50);
		// The single tap is judged only after 400 ms have passed, and it must mirror the photo as
		// the button does.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(is(Screens.preview(design), 250, 50, TEAL) && !is(Screens.preview(design), 50, 50, TEAL));

		// a clockwise twist turns the photo clockwise: its top left corner swings to the right
		design = Screens.design("Hi");
		preview = design.findViewById(R.id.designPreview);
		// The fingers at x 30 and 230 tilt 10 pixels per step. After three steps the line from
		// (30,60) to (230,120) has turned from 0 to atan2(60, 200), about 17 degrees, which is
		// clockwise on screen.
		fingers(preview, 30, 230, 0, 10);
		int[] square = extent(Screens.preview(design), TEAL, 10, 10, 296, 178);
		// The teal's left edge moving past 70 while its top stays above 40 shows that the top left
		// corner swung right.
		assertTrue(square[0] > 70 && square[1] < 40);

		// pinching out zooms until the photo's side nears 900 pixels (3 times its 306), then holds
		design = Screens.design("Hi");
		preview = design.findViewById(R.id.designPreview);
		int before = extent(Screens.preview(design), TEAL, 10, 10, 296, 178)[2];
		// Each pinch widens the fingers from 220 apart to 340 apart over three moves.
		fingers(preview, 20, 240, 20, 0);
		assertTrue(extent(Screens.preview(design), TEAL, 10, 10, 296, 178)[2] > before);
		for (int i = 0; i < 4; i++) {
			fingers(preview, 20, 240, 20, 0);
		}
		Bitmap capped = Screens.preview(design);
		// the square's left edge, 30 unzoomed, lies at 30 times the scale
		int left = extent(capped, TEAL, 10, 10, 296, 178)[0];
		// 30 * 900 / 306 is 88 in integer division, so the left edge must lie between 60 and 88.
		assertTrue(left > 60 && left < 30 * 900 / 306);
		fingers(preview, 20, 240, 20, 0);
		// Once the zoom is capped, another pinch leaves the preview identical pixel for pixel.
		assertTrue(capped.sameAs(Screens.preview(design)));
	}

	@Test
	public void shareSavesThe612DesignAsANewJpegAndOffersTheSendMethods() throws Exception {
		DesignActivity design = Screens.design("Hi");
		design.findViewById(R.id.shareButton).performClick();
		Bitmap saved = sent("instaswagnbd.jpg");
		// The saved design is 612 square, twice the size of the 306 preview.
		assertEquals(612, saved.getWidth());
		assertEquals(612, saved.getHeight());
		// The box 297..592, 377..522 is roughly the preview's text box doubled.
		assertTrue(is(saved, 100, 100, TEAL) && extent(saved, WHITE, 297, 377, 592, 522)[0] > 297);

		Intent chooser = shadowOf(design).getNextStartedActivity();
		assertEquals("Send Method", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(design.getString(R.string.instagram_message), send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/instaswagnbd.jpg"));
		// The chooser also offers one extra intent, whose action is checked by name.
		Intent other = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
		assertEquals("android.intent.action.SEND_MSG", other.getAction());

		design.findViewById(R.id.shareButton).performClick();
		// A second share writes instaswagnbd1.jpg instead of replacing the first file.
		assertEquals(612, sent("instaswagnbd1.jpg").getWidth());
	}

	@Test
	public void aDesignThatCannotBeSavedShowsTheErrorDialog() throws Exception {
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		// A plain file named InstaSwag, placed where the folder belongs, makes saving fail.
		new File(pictures, "InstaSwag").createNewFile();
		DesignActivity design = Screens.design("Hi");
		design.findViewById(R.id.shareButton).performClick();
		assertEquals("Can't Make Image", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(design).getNextStartedActivity());
	}

	@Test
	public void aLockedThemeCarriesTheWatermarkAndBuyButtonUntilItsPackageIsBought() throws Exception {
		DesignActivity design = Screens.design("Hi");
		ViewGroup categories = design.findViewById(R.id.categoryList);
		categories.getChildAt(1).performClick();
		theme(design, 0);
		View preview = design.findViewById(R.id.designPreview);
		// Green at 150,240 marks a locked theme, and the preview is then clickable.
		assertTrue(is(Screens.preview(design), 150, 240, GREEN) && preview.isClickable());
		assertFalse(is(Screens.preview(design), 150, 150, 0xCFD8DC));

		// Clicking the locked preview and letting pending work run is expected to leave it locked.
		preview.performClick();
		Screens.idle();
		assertTrue(is(Screens.preview(design), 150, 240, GREEN));
		// Before the product is bought, going through the purchase dialog changes nothing.
		buyFromShareDialog(design);
		assertTrue(is(Screens.preview(design), 150, 240, GREEN));

		PlayStore.markBought(design, PACK);
		buyFromShareDialog(design);
		assertFalse(is(Screens.preview(design), 150, 240, GREEN) || preview.isClickable());
		assertTrue(is(Screens.preview(design), 150, 150, 0xCFD8DC));
		// After buying, the watermark and the category's red mark are gone, and 150,150 shows the
		// theme's own colour.
		assertFalse(is(background(categories.getChildAt(1)), 52, 52, RED));

		// A fresh DesignActivity still shows the category unlocked, so the purchase outlives the
		// activity.
		categories = Screens.design("Hi").findViewById(R.id.categoryList);
		assertFalse(is(background(categories.getChildAt(1)), 52, 52, RED));
	}

	private static void buyFromShareDialog(DesignActivity design) {
		design.findViewById(R.id.shareButton).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Purchase Theme Package", shadowOf(dialog).getTitle());
		// The negative button is the one this test uses to buy, and idling lets the posted work
		// run.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Screens.idle();
	}

	private static void theme(Activity design, int index) {
		((ViewGroup) design.findViewById(R.id.themeList)).getChildAt(index).performClick();
	}

	private static Bitmap background(View view) {
		// Throws ClassCastException for a background that is not a BitmapDrawable.
		return ((BitmapDrawable) view.getBackground()).getBitmap();
	}

	private static boolean is(Bitmap bitmap, int x, int y, int rgb) {
		int pixel = bitmap.getPixel(x, y);
		// The pixel must be more opaque than 200, with each channel within 23 of the target: for
		// 0x00897B this accepts red 0..23, green 114..160 and blue 100..146.
		return Color.alpha(pixel) > 200 && Math.abs(Color.red(pixel) - (rgb >> 16)) < 24
				&& Math.abs(Color.green(pixel) - (rgb >> 8 & 255)) < 24
				&& Math.abs(Color.blue(pixel) - (rgb & 255)) < 24;
	}

	/** The left, top, right and bottom of the pixels of colour rgb inside the given box. */
	private static int[] extent(Bitmap bitmap, int rgb, int left, int top, int right, int bottom) {
		// Starts inside out, with left at right and right at left, so a search that finds nothing
		// returns left greater than right: for the text box this is 296, 306, 148, 188.
		int[] found = { right, bottom, left, top };
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				if (is(bitmap, x, y, rgb)) {
					found = new int[] { Math.min(found[0], x), Math.min(found[1], y),
							Math.max(found[2], x), Math.max(found[3], y) };
				}
			}
		}
		return found;
	}

	private static int textHeight(Activity design) {
		int[] text = extent(Screens.preview(design), WHITE, 148, 188, 296, 306);
		// Bottom minus top of the white pixels in the text box; the result is negative when none
		// are found.
		return text[3] - text[1];
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		// Advancing the main looper's clock by 20 ms after each event lets delayed handlers run
		// and spaces the events in time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}

	private static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(30));
	}

	/** Two fingers at y 90 move apart by spread and turn by tilt on each of three steps. */
	private static void fingers(View view, float x1, float x2, float spread, float tilt) {
		touch(view, MotionEvent.ACTION_DOWN, x1, 90);
		// Setting index 1 in the action's pointer-index bits makes POINTER_DOWN and POINTER_UP
		// refer to the second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		two(view, MotionEvent.ACTION_POINTER_DOWN | second, x1, 90, x2, 90);
		for (int i = 1; i <= 3; i++) {
			// Step i puts the fingers i * spread further apart and i * tilt further from y 90, in
			// opposite directions.
			two(view, MotionEvent.ACTION_MOVE, x1 - i * spread, 90 - i * tilt, x2 + i * spread, 90 + i * tilt);
		}
		two(view, MotionEvent.ACTION_POINTER_UP | second, x1 - 3 * spread, 90 - 3 * tilt,
				x2 + 3 * spread, 90 + 3 * tilt);
		touch(view, MotionEvent.ACTION_UP, x1 - 3 * spread, 90 - 3 * tilt);
	}

	private static void two(View view, int action, float x1, float y1, float x2, float y2) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			// Ids 0 and 1 stay fixed across events, so trackers that look pointers up by id, such
			// as RotationGestureDetector, follow the same fingers.
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = i == 0 ? x1 : x2;
			coords[i].y = i == 0 ? y1 : y2;
		}
		long now = SystemClock.uptimeMillis();
		// Builds an event with two pointers, no meta or button state, precision 1 in x and y, and
		// device, edge flags, source and flags all 0.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 2, properties, coords, 0, 0,
				1, 1, 0, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
	}
}
