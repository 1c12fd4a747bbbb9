/*
 * Plain holder pairing a chat's numeric id with its title.
 */
package com.zy.openchat.core.model.message;

public class ChatInfo {
    public long id;
    public String title;
}
