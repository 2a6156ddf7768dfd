/*
 * Consumer that adds every element of each List it receives into one target Set; any other
 * argument type fails the cast.
 */
package com.solnonia.vtlib.util;

import java8.util.function.Consumer;

import java.util.List;
import java.util.Set;

final class SetCollector implements Consumer {

  private final Set set;

  private SetCollector(Set theSet) {
    set = theSet;
  }

  static Consumer create(Set set) {
    return new SetCollector(set);
  }

  @Override
  public void accept(Object coll) {
    set.addAll((List)coll);
  }

}
