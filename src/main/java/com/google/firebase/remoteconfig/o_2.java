/*
 * Singleton ComponentFactory handed out by b(), whose create passes the container to
 * RemoteConfigRegistrar's generated lambda method.
 */
package com.google.firebase.remoteconfig;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentFactory;

final class o_2 implements ComponentFactory {

  private static final o_2 a = new o_2();

  private o_2() {}

  public static ComponentFactory b() {
    return a;
  }

  @Override
  public Object create(ComponentContainer container) {
    return RemoteConfigRegistrar._lambda$getComponents$0(container);
  }
}
