/*
 * Describes one server platform a client can connect to: its keys, name, URL and feature switches.
 * type classifies it as common (0), exceptional or intramural, and the two predicates test that
 * value.
 */
package com.selritia.jxhd.client.yxt.datamodel.system;

import java.io.Serializable;

public class Platform implements Serializable {

  private static final long serialVersionUID = 1L;

  // 例外的平台
  public static int EXCEPTIONAL = 1;

  // 校内平台
  public static int INTRAMURAL = 2;

  public Platform() {
  }

  public Platform(String key, String eshoreKey, String name, String url) {
    this.key = key;
    this.eshoreKey = eshoreKey;
    this.name = name;
    this.url = url;
  }

  public int clientType = 50;

  public String key;

  public String eshoreKey;

  public String name;

  public String url;

  /**
   * 类型:
   * 0为普通，
   * 1为例外，
   * 2为校内平台
   */
  public int type = 0;

  /**
   * 是否检测电信卡
   */
  public boolean isCheckTelecomCard = false;

  /**
   * 开发版本
   */
  public boolean isDeveloping = false;

  /**
   * 是否开放注册
   */
  public boolean isOpenRegister = false;

  /**
   * Compares against the literal 0 because no constant names the common type.
   */
  public boolean isCommon() {
    return type == 0;
  }

  public boolean isIntramural() {
    // INTRAMURAL is a non-final static, so reassigning it changes what this test matches.
    return type == INTRAMURAL;
  }
}
