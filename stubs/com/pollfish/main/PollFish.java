// Stand-in for the PollFish survey service, which can't be had here: initWith takes the settings
// and shows nothing, as no survey can be fetched.
package com.pollfish.main;

import android.app.Activity;

import com.pollfish.constants.Position;

public class PollFish {
    public static void initWith(Activity activity, ParamsBuilder params) {
    }

    public static class ParamsBuilder {
        public ParamsBuilder(String apiKey) {
        }

        public ParamsBuilder indicatorPosition(Position position) {
            return this;
        }

        public ParamsBuilder releaseMode(boolean releaseMode) {
            return this;
        }

        public ParamsBuilder build() {
            return this;
        }
    }
}
