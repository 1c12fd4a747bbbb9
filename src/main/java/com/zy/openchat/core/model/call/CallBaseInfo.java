package com.zy.openchat.core.model.call;

import java.util.ArrayList;
import java.util.List;

/** What a call is: its channel, caller, callees, chat and kind. */
public class CallBaseInfo {
    public String channelName;
    public long from;
    public List<Long> to = new ArrayList<>();
    public long chatId;
    public boolean isMeetingAV;
    public boolean isVideo;
}
