/*
 * Audit table row with only column mappings: a type, three free-form string values, a longitude
 * and latitude pair, a long date and an acknowledged flag.
 */
package com.velrator.plingd.domain;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "Audit")
public class Audit extends Model {

    @Column(name="ty")
    public String type;

    @Column(name="v1")
    public String value1;

    @Column(name="v2")
    public String value2;

    @Column(name="v3")
    public String value3;

    @Column(name="lo")
    public double longitude;

    @Column(name="la")
    public double latitude;

    @Column(name="dt")
    public long date;

    @Column(name="ack")
    public boolean acknowledged;
}
