package com.obnorio.application.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * One medicine (by CIP) named in a renewal alert, saved beside each SspAlert; the raw queries of
 * Invoice and Product join it to AlerteSSP by AlerteSSPId.
 */
@Table(name = "MedicamentSSP")
public class SspMedicine extends Model {
  @Column(name = "AlerteSSPId")
  public long alerteSSPId;
  @Column(name = "Cip")
  public String cip;
}
