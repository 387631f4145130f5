/*
 * Checks the getOpt that deterministic stores derive from get: a successful get comes back wrapped
 * in Some, and a failing get keeps the very same exception, compared by identity with boom.
 */
package util.store

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import TestStores._

class StoreDefinitionsTest {

  @Test def deterministicSingleValueGetOptWrapsGetAndKeepsItsFailure(): Unit = {
    assertEquals(Some("computed"), await(new Computed().getOpt))
    assertSame(boom, await(new Computed(failing = true).getOpt.failed))
  }

  @Test def deterministicMultiValueGetOptWrapsGetAndKeepsItsFailure(): Unit = {
    val store = new ComputedTable()
    assertEquals(Some("cba"), await(store.getOpt("abc")))
    assertEquals(List("abc"), store.gets)
    assertSame(boom, await(new ComputedTable(failing = true).getOpt("abc").failed))
  }

}
