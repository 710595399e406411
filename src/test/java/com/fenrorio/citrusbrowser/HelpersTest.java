/*
 * Unit tests for the library's standalone helpers, run under Robolectric with its application as
 * the Context. They cover digit-group search and card masking, FlashConfigStore's single stored
 * string, a Parcel round trip of CitrusBrowserConfig, PaymentType code lookup, and when
 * PulseDrawer draws. Each test calls one helper directly, so no activity or pop-up is involved,
 * and this class does not extend PopupTestBase. The store test assumes that no config is stored
 * when it begins.
 */
package com.fenrorio.citrusbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.view.View;

import com.fenrorio.citrusbrowser.core.CardDetails;
import com.fenrorio.citrusbrowser.core.CitrusBrowserConfig;
import com.fenrorio.citrusbrowser.core.NativeScreenType;
import com.fenrorio.citrusbrowser.core.PaymentType;
import com.fenrorio.citrusbrowser.core.TxnDetails;
import com.fenrorio.citrusbrowser.util.CardNumberUtils;
import com.fenrorio.citrusbrowser.util.FlashConfigStore;
import com.fenrorio.citrusbrowser.views.PulseDrawer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The helpers that callers use. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    @Test
    public void digitGroupIsTheFirstRunOfExactlyThatLength() {
        // "4321" also appears, but only "123456" comes back, so the scan returns the earliest run
        // of six digits and stops there.
        assertEquals("123456", CardNumberUtils.findDigitGroup("OTP 123456 card 4321", 6));
        // "1234567" is seven digits long, so it is skipped rather than cut to six. A run must be
        // exactly the requested length, which makes "654321" the first match.
        assertEquals("654321", CardNumberUtils.findDigitGroup("Ref 1234567, OTP 654321", 6));
        // No matching run gives an empty string, not null, so callers can compare the result
        // without a null check.
        assertEquals("", CardNumberUtils.findDigitGroup("no code here", 6));
        // Sixteen digits come back as four groups of four, with the first and last groups shown
        // and the middle eight replaced by X.
        assertEquals("4111 XXXX XXXX 1111", CardNumberUtils.maskCardNumber("4111111111111111"));
    }

    @Test
    public void flashConfigStoreKeepsOneString() {
        // Before any write, hasConfig is false and readConfig gives "" rather than null.
        assertFalse(FlashConfigStore.hasConfig(RuntimeEnvironment.getApplication()));
        assertEquals("", FlashConfigStore.readConfig(RuntimeEnvironment.getApplication()));
        FlashConfigStore.writeConfig(RuntimeEnvironment.getApplication(), "{\"a\":1}");
        // The second write replaces the first rather than merging with it: only {"b":2} is read
        // back.
        FlashConfigStore.writeConfig(RuntimeEnvironment.getApplication(), "{\"b\":2}");
        assertTrue(FlashConfigStore.hasConfig(RuntimeEnvironment.getApplication()));
        assertEquals("{\"b\":2}", FlashConfigStore.readConfig(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void configSurvivesAParcelRoundTrip() {
        CitrusBrowserConfig config = CitrusBrowserConfig.getInstance(RuntimeEnvironment.getApplication());
        config.setCardDetails(new CardDetails(null, "4111", "1111", "tok-1"));
        // "DC" is a type code; the copy is expected to report it as PaymentType.DEBIT_CARD.
        config.setTxnDetails(new TxnDetails("99.50", "INR", "DC"));
        config.setAutoSubmitOTP(false);
        config.setNativeScreenType(NativeScreenType.ONE_QUARTER);

        Parcel parcel = Parcel.obtain();
        // Flags 0 writes the object as is. The position must be rewound to 0 before reading, or
        // readParcelable would start after the written data. The class's own loader is passed so
        // the reader can find its CREATOR.
        parcel.writeParcelable(config, 0);
        parcel.setDataPosition(0);
        CitrusBrowserConfig copy = parcel.readParcelable(CitrusBrowserConfig.class.getClassLoader());

        assertEquals("41111111", copy.getCardDetails().getCardNumber());
        assertEquals("tok-1", copy.getCardDetails().getCardToken());
        assertEquals("99.50", copy.getTxnDetails().getAmount().getValue());
        assertEquals(PaymentType.DEBIT_CARD, copy.getTxnDetails().getTxnType());
        assertFalse(copy.isAutoSubmitOTP());
        assertEquals(NativeScreenType.ONE_QUARTER, copy.getNativeScreenType());
    }

    @Test
    public void paymentTypeFromCode() {
        // Lowercase "cc" still maps to CREDIT_CARD, so the lookup ignores case.
        assertEquals(PaymentType.CREDIT_CARD, PaymentType.fromCode("cc"));
        assertEquals(PaymentType.DEBIT_CARD, PaymentType.fromCode("DC"));
        assertEquals(PaymentType.NET_BANKING, PaymentType.fromCode("NB"));
        // A null code gives UNKNOWN rather than throwing.
        assertEquals(PaymentType.UNKNOWN, PaymentType.fromCode(null));
    }

    @Test
    public void pulseDrawerDrawsRingsOnceStartedUntilItFadesAfterStop() {
        // The counter is a one-element array because the anonymous Canvas can only capture
        // effectively final locals; changing the element is allowed.
        final int[] circles = {0};
        // Only drawCircle is overridden, and it only counts calls, so the test checks whether
        // rings are drawn, not where or how.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                circles[0]++;
            }
        };
        PulseDrawer pulse = new PulseDrawer(new View(RuntimeEnvironment.getApplication()));
        pulse.setBounds(0, 0, 100, 100);
        pulse.draw(canvas);
        // Before start, a draw produces no circles even though bounds are set.
        assertEquals(0, circles[0]);

        pulse.start();
        pulse.draw(canvas);
        assertTrue(circles[0] > 0);

        pulse.stop();
        // Robolectric's clock is moved one second past stop; by then the fade must have ended,
        // which the two draws below check.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        // The counter is reset so that only draws after the fade are counted.
        circles[0] = 0;
        pulse.draw(canvas);
        pulse.draw(canvas);
        assertEquals(0, circles[0]);
    }
}
