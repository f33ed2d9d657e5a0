/*
 * Builds frames with flag 0x10 that set either the LED mode or the buzzer. Each frame is the
 * header, a pattern from Led or Buzzer, then a selector byte (3 for the LED, 4 for the buzzer).
 * PublicConfiguration reads back the same constants.
 */
package com.garlalin.ocssmartlibrary.datamodel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class SetLedBuzzerFrame extends BaseFrame{
    private final byte frameType = 0x10;

    SetLedBuzzerFrame(int led) {
        super();
        try {
            ByteArrayOutputStream rawDataBuffer = new ByteArrayOutputStream();
            rawDataBuffer.write(getHeader());
            // Same codes as PublicConfiguration.led: 0 on 2 s, 1 on 900 ms, 2 on, 3 off. Any other
            // value writes no pattern, leaving header plus selector.
            switch (led) {
                case 0:
                    rawDataBuffer.write(Led.LED_ON_2_SECONDS_VALUE);
                    break;
                case 1:
                    rawDataBuffer.write(Led.LED_ON_900_MILLIS_VALUE);
                    break;
                case 2:
                    rawDataBuffer.write(Led.LED_ON_VALUE);
                    break;
                case 3:
                    rawDataBuffer.write(Led.LED_OFF_VALUE);
                    break;
            }

            // Selector 3 marks the LED variant; the buzzer constructor writes 4 here instead.
            rawDataBuffer.write(3);
            buildFrame(frameType, rawDataBuffer.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    SetLedBuzzerFrame(boolean on) {
        super();
        try {
            ByteArrayOutputStream rawDataBuffer = new ByteArrayOutputStream();
            rawDataBuffer.write(getHeader());

            if(on) {
                // The same constants are compared when PublicConfiguration decodes the buzzer
                // subrecord.
                rawDataBuffer.write(Buzzer.BUZZER_ON_VALUE);
            } else {
                rawDataBuffer.write(Buzzer.BUZZER_OFF_VALUE);
            }
            rawDataBuffer.write(4);
            buildFrame(frameType, rawDataBuffer.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
