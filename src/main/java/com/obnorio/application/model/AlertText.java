/*
 * Maps one text of an alert, a message and its detail, to a row of the TexteSSP table, keyed by
 * the alert's AlerteSSPId.
 */
package com.obnorio.application.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;

@Table(name = "TexteSSP")
public class AlertText extends Model {
    @Column(name = "AlerteSSPId", onDelete = Column.ForeignKeyAction.CASCADE)
    public long alerteSSPId;

    @Column(name = "Message")
    public String message;

    @Column(name = "DetailMessage")
    public String detailMessage;

    /**
     * Although it is an instance method, it deletes every row of the table, not only this one.
     */
    public void deleteAll() {
        new Delete().from(AlertText.class).execute();
    }
}
