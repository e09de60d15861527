/*
 * Fills the data provider with synthetic readings for the current profile, walking backwards in
 * time from now. Each step moves back 6 to 8 hours and takes the next systolic/diastolic/pulse
 * triple from a fixed table, cycling through it, with small random offsets. Weight, oxygen and
 * glucose are added to some readings. The intervals and the choice of extras come from a Random
 * seeded with 0. The value offsets use Math.random, so readings differ from run to run.
 */
package com.lordevex.blood.pressure.features.profiles.preferences;

import com.lordevex.blood.pressure.App;
import com.lordevex.blood.pressure.data.database.BloodPressureMeasurement;

import app.profile.Profile;

import java.util.Random;

import history.ReadingCache;

abstract class SampleDataGenerator {

    static void seedSampleReadings() {
        // Holds flat triples of systolic, diastolic and pulse. The loop reads index to index+2, so
        // the length must stay a multiple of 3.
        final int data[] = new int[] { 138,	88,	67,	124,	88,	66,	126,	91,	67,	130,	92,	71,	124,	85,	68,	135,	88,	71,	127,	87,	82,	133,	88,	76,	134,	101,	78,	138,	98,	72,	134,	101,	68,	158,	104,	70,	138,	104,	78,	143,	97,	72,	128,	87,	73,	135,	93,	73,	133,	96,	61,	139,	93,	64,	138,	94,	66,	138,	98,	64,	137,	80,	45,	143,	94,	64,	138,	96,	57,	128,	93,	61,	148,	103,	62,	139,	100,	62,	135,	97,	61,	140,	103,	64,	139,	96,	63,	146,	105,	70,	131,	83,	38,	144,	104,	62,	153,	106,	76,	129,	97,	67,	134,	93,	62,	139,	92,	64,	140,	98,	63,	137,	96,	59,	137,	92,	58,	129,	92,	85,	134,	89,	69,	117,	74,	66,	112,	72,	61,	115,	77,	56,	111,	72,	58,	113,	71,	59,	102,	63,	56,	105,	65,	55,	111,	71,	68,	103,	68,	54,	108,	72,	54,	121,	78,	58,	104,	74,	55,	108,	77,	50,	105,	76,	53,	88,	50,	53,	84,	56,	54,	103,	65,	50,	107,	66,	55,	98,	68,	56,	91,	59,	56,	86,	60,	57,	89,	58,	54,	96,	69,	58,	106,	69,	61,	99,	64,	61,	109,	68,	55,	105,	69,	56,	106,	74,	56,	112,	75,	57,	117,	77,	58,	118,	87,	71,	112,	86,	82,	126,	96,	91,	136,	98,	95,	123,	86,	89,	127,	92,	103,	122,	86,	114,	127,	72,	99,	127,	85,	79,	139,	101,	51,	142,	97,	74,	136,	96,	76,	132,	104,	80,	132,	96,	78,	133,	96,	72,	135,	99,	80,	138,	106,	79,	139,	103,	69,	145,	109,	79,	154,	109,	74,	149,	84,	93,	146,	104,	88,	127,	87,	76,	132,	95,	91 };

        final ReadingCache dataProvider = App.getDataProvider();
        int pressureReadingIndex = 0;
        // Timestamps are whole minutes, so each step below subtracts minutes.
        int date = BloodPressureMeasurement.currentTimeInMinutes();
        Random randomGenerator = new Random(0);

        // 29,200 readings. At about 7 hours each, they reach back roughly 23 years.
        int count = 365 * 80;
        while(count-- > 0) {
            // Advances before reading, so the first reading uses the second triple, and the triple
            // at index 0 is used only after a wrap.
            pressureReadingIndex += 3;
            if (pressureReadingIndex >= data.length) {
                pressureReadingIndex = 0;
            }
            // nextInt(120) gives 0 to 119, so each gap is 360 to 479 minutes.
            date -= 360 + randomGenerator.nextInt(120); // Between 6 and 8 hours
            int systolic = data[pressureReadingIndex], diastolic = data[pressureReadingIndex + 1], pulse = data[pressureReadingIndex + 2];
            BloodPressureMeasurement reading = new BloodPressureMeasurement(Profile.getCurrent()).withTimecode(date)
                    .withSystolic(systolic + randomOffset(5)).withDiastolic(diastolic + randomOffset(5)).withHeartRate(pulse + randomOffset(3));
            // About 40% of readings get a weight near 70 (from 60.0 up to but not including 80.0).
            // Oxygen and glucose below each appear about 30% of the time.
            if (randomGenerator.nextDouble() < 0.4) {
                reading = reading.withWeight(randomOffset(10) + 70);
            }
            if (randomGenerator.nextDouble() < 0.3) {
                reading = reading.withOxygen(randomOffset(4) + 93);
            }
            if (randomGenerator.nextDouble() < 0.3) {
                reading = reading.withGlucose(randomOffset(3) + 12);
            }
            // Each reading is stored as soon as it is built.
            dataProvider.update(reading);
        }
    }

    private static float randomOffset(float halfRange) {
        // Truncates toward zero to one decimal in the range [-halfRange, halfRange). For example,
        // with halfRange 5, a random value of 0.123 gives -37.7, which truncates to -37 and
        // returns -3.7.
        return (int)((Math.random() * 2 - 1) * halfRange * 10) / 10f;
    }
}
