/*
 * Checks model rules without a server: how a wallet order displays amount, colour and date, plus
 * its Parcel round trip; circle visibility types and copying tags through a Parcel; the red packet
 * opened-id memory; and proxy pool validity, fingerprint, expiry and ordering. Each test builds
 * its objects by hand.
 */
package com.zy.openchat.core.model;

import android.os.Parcel;

import com.google.gson.Gson;
import com.ja.openchat.R;
import com.zy.openchat.core.manager.RedPacketManager;
import com.zy.openchat.core.model.circle.UserTags;
import com.zy.openchat.core.model.circle.VisibleTypeInfo;
import com.zy.openchat.core.model.config.TdlibProxyPoolConfig;
import com.zy.openchat.core.model.message.ChatInfo;
import com.zy.openchat.core.model.remittance.RemittanceDetailInfo;
import com.zy.openchat.core.model.user.UserInfo;
import com.zy.openchat.core.model.wallet.WalletExtData;
import com.zy.openchat.core.model.wallet.WalletOrderInfo;
import com.zy.openchat.util.TimeConvertUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    private static UserInfo user(long id) {
        UserInfo user = new UserInfo();
        user.id = id;
        user.first_name = "U" + id;
        return user;
    }

    @Test
    public void walletOrderDisplay() {
        WalletOrderInfo order = new WalletOrderInfo();
        // createAt is in seconds; the date is formatted from it times 1000, here 1700000000000 ms.
        order.createAt = 1700000000L;
        order.amount = -12.5f;
        RemittanceDetailInfo remittance = new RemittanceDetailInfo();
        remittance.id = 77;
        remittance.amount = 12.5;
        order.extData = new WalletExtData(remittance);
        // A negative amount shows a minus sign and the currency mark in the alert colour; zero
        // counts as income and gets a plus sign and the muted colour.
        assertEquals("-￥12.5", order.getAmount());
        assertEquals(R.color.color_fd4e57, order.getColor());
        assertEquals(TimeConvertUtils.formatDate9(1700000000000L), order.getDate());
        assertTrue(order.getDate().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        order.amount = 0f;
        assertEquals("+￥0.0", order.getAmount());
        assertEquals(R.color.me_nick_name_color_text_sub, order.getColor());

        // The read position is reset to 0 before reading back; otherwise createFromParcel would
        // start at the end of the written data.
        Parcel parcel = Parcel.obtain();
        order.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        WalletOrderInfo copy = WalletOrderInfo.CREATOR.createFromParcel(parcel);
        assertEquals(77, copy.extData.remittanceInfo.id);
        assertEquals(12.5, copy.extData.remittanceInfo.amount, 0);
    }

    @Test
    public void circleVisibilityAndTags() {
        UserTags family = new UserTags("family", new ArrayList<>(Arrays.asList(user(1), user(2))));
        family.id = 9;
        ChatInfo group = new ChatInfo();
        group.id = 500;
        // Type 3 maps to visibleTypeAllow, and the lists reduce to ids: users to user ids, groups
        // to chat ids, tags to tag ids.
        VisibleTypeInfo allow = new VisibleTypeInfo(3, new ArrayList<>(Arrays.asList(user(3))),
                new ArrayList<>(Arrays.asList(group)), new ArrayList<>(Arrays.asList(family)));
        assertEquals("visibleTypeAllow", allow.type);
        assertEquals(Arrays.asList(3L), allow.users);
        assertEquals(Arrays.asList(9L), allow.tags);
        assertEquals(Arrays.asList(500L), allow.groups);
        // Type 4 maps to visibleTypeNotAllow, and an empty user list becomes null rather than an
        // empty list.
        VisibleTypeInfo notAllowNobody = new VisibleTypeInfo(4, new ArrayList<>(), null, null);
        assertEquals("visibleTypeNotAllow", notAllowNobody.type);
        assertNull(notAllowNobody.users);
        // When serialised with Gson, the type is written under the @type key.
        assertTrue(new Gson().toJson(new VisibleTypeInfo(1, null, null, null)).contains("\"@type\":\"visibleTypeFriend\""));

        Parcel parcel = Parcel.obtain();
        family.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        UserTags copy = UserTags.CREATOR.createFromParcel(parcel);
        assertEquals("U2", copy.userInfoLis.get(1).first_name);
        // isEqualUsers compares the members: the copy matches, while a tag whose second user
        // differs does not.
        assertTrue(copy.isEqualUsers(family));
        assertTrue(copy.isEqualName(family));
        assertFalse(copy.isEqualUsers(new UserTags("x", new ArrayList<>(Arrays.asList(user(1), user(5))))));
    }

    @Test
    public void redPacketMemory() {
        RedPacketManager manager = RedPacketManager.getRedPacketManager();
        manager.clean();
        manager.appendId(12);
        // Id 0 is not remembered, so isOpendById(0) stays false; refresh reloads the stored ids,
        // and clean forgets them.
        manager.appendId(0);
        manager.appendId(34);
        manager.refresh();
        assertTrue(manager.isOpendById(12));
        assertTrue(manager.isOpendById(34));
        assertFalse(manager.isOpendById(0));
        manager.clean();
        manager.refresh();
        assertFalse(manager.isOpendById(12));
    }

    @Test
    public void proxyPoolRules() {
        TdlibProxyPoolConfig pool = new Gson().fromJson("{\"generation\":3,\"ttlSeconds\":60,"
                + "\"endpoints\":[{\"id\":\"e1\",\"ip\":\"h.example\",\"target_port\":443},{\"host\":\"\",\"port\":1}]}", TdlibProxyPoolConfig.class);
        assertTrue(pool.hasValidEndpoints());
        // The fingerprint starts with the generation and adds each endpoint as id,host,port; in
        // the first endpoint ip and target_port are read as host and port, and the blank-host
        // endpoint still counts.
        assertEquals("3|e1,h.example,443;:1,,1;", pool.computeFingerprint());
        assertFalse(pool.isExpired());
        // Moving fetchedAt 61 seconds into the past goes beyond the 60-second ttl, so the pool is
        // expired.
        pool.fetchedAt = System.currentTimeMillis() - 61_000L;
        assertTrue(pool.isExpired());
        TdlibProxyPoolConfig older = new Gson().fromJson("{\"generation\":2,\"endpoints\":[{\"id\":\"e1\",\"host\":\"h.example\",\"port\":443}]}", TdlibProxyPoolConfig.class);
        // Generation 3 beats generation 2, and any pool is newer than none.
        assertTrue(pool.isNewerThan(older));
        assertTrue(pool.isNewerThan(null));
        // A disabled pool has no valid endpoints, whatever they hold.
        pool.enabled = false;
        assertFalse(pool.hasValidEndpoints());
    }
}
