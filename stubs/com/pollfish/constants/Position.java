// Stand-in for the PollFish survey service's indicator positions (see PollFish).
package com.pollfish.constants;

public enum Position {
    TOP_LEFT
}
