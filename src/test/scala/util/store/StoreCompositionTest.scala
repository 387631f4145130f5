/*
 * Checks how the N-level compositions built from StoreComposition combine the test stores. Reads
 * answer with the first value found in list order and stop there, and a failing store ends the
 * read rather than counting as a miss. Writes and evictions reach every store in order and answer
 * with a list of their results. Deterministic variants fall back to a computed store without
 * writing its result back. Small builders wrap the given Cells or Tables into each composition, in
 * argument order, and each test makes fresh stores so it can inspect their counters after
 * awaiting.
 */
package util.store

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import EvictionReasons._
import StoreComposition._
import StoreDefinitions._
import TestStores._

class StoreCompositionTest {

  /**
   * The cells become the stores list in argument order; with no cells the list is empty, which the
   * tests expect to read as None.
   */
  private def readable(cells: Cell*) = new NLevelReadableSingleValueStore[String] {
    override def stores = cells.toList
  }

  private def writable(cells: Cell*) = new NLevelWritableSingleValueStore[String, String] {
    override def stores = cells.toList
  }

  /**
   * deterministicStore is the fallback once no cell holds a value; the tests show its result is
   * never copied into a cell.
   */
  private def deterministic(computed: Computed, cells: Cell*) = new NLevelDeterministicReadableSingleValueStore[String] {
    override def stores = cells.toList
    override def deterministicStore = computed
  }

  private def readableByKey(tables: Table*) = new NLevelReadableMultiValueStore[String, String] {
    override def stores = tables.toList
  }

  private def writableByKey(tables: Table*) = new NLevelWritableMultiValueStore[String, String, String] {
    override def stores = tables.toList
  }

  private def deterministicByKey(computed: ComputedTable, tables: Table*) =
    new NLevelDeterministicReadableMultiValueStore[String, String] {
      override def stores = tables.toList
      override def deterministicStore = computed
    }

  @Test def singleValueGetOptAnswersWithTheFirstValueInStoresOrder(): Unit = {
    // empty holds None, so the read must pass over it; second holds a value that should never be
    // reached.
    val (empty, first, second) = (new Cell("a"), new Cell("b", Some("one")), new Cell("c", Some("two")))
    assertEquals(Some("one"), await(readable(empty, first, second).getOpt))
    // (1, 1, 0): the empty cell and the holder are read once each and second not at all, so
    // reading stops at the first Some.
    assertEquals((1, 1, 0), (empty.reads, first.reads, second.reads))
  }

  @Test def singleValueGetOptIsNoneWhenNoStoreHoldsAValue(): Unit = {
    assertEquals(None, await(readable(new Cell("a"), new Cell("b")).getOpt))
    assertEquals(None, await(readable().getOpt))
  }

  @Test def singleValueGetOptFailsOnAFailingStoreInsteadOfFallingThrough(): Unit = {
    val later = new Cell("b", Some("two"))
    // The failing cell's exact boom instance comes back, and later's zero read count shows that a
    // failure does not fall through to the next store.
    assertSame(boom, await(readable(new Cell("a", failing = true), later).getOpt.failed))
    assertEquals(0, later.reads)
  }

  @Test def singleValueSetAndEvictReachEveryStoreInOrder(): Unit = {
    val (a, b) = (new Cell("a"), new Cell("b", Some("old")))
    val store = writable(a, b)
    // The answer lists each store's own set result in stores order.
    assertEquals(List("a set", "b set"), await(store.set("new")))
    assertEquals((Some("new"), Some("new")), (a.value, b.value))
    assertEquals(List("a evicted", "b evicted"), await(store.evict(Pruning)))
    assertEquals((None, None), (a.value, b.value))
    assertEquals((List(Pruning), List(Pruning)), (a.evictions, b.evictions))
    // With no stores, set answers an empty list instead of failing.
    assertEquals(Nil, await(writable().set("new")))
  }

  @Test def singleValueSetFailsOnOneFailingStoreAndKeepsTheOtherWrites(): Unit = {
    val (a, c) = (new Cell("a"), new Cell("c"))
    // b fails and the combined future fails with boom, yet a and c both hold "new", so c is still
    // written after b fails.
    assertSame(boom, await(writable(a, new Cell("b", failing = true), c).set("new").failed))
    assertEquals((Some("new"), Some("new")), (a.value, c.value))
  }

  @Test def deterministicSingleValueGetPrefersStoresThenFallsBackWithoutWritingBack(): Unit = {
    val computed = new Computed()
    assertEquals("held", await(deterministic(computed, new Cell("a"), new Cell("b", Some("held"))).get))
    assertEquals(0, computed.gets)
    val cell = new Cell("a")
    assertEquals(Some("computed"), await(deterministic(computed, cell).getOpt))
    assertEquals("computed", await(deterministic(computed).get))
    // gets is 2, once for getOpt over the empty cell and once for the empty store list, and cell
    // stays None, so computed values are not written back.
    assertEquals((2, None), (computed.gets, cell.value))
  }

  @Test def multiValueGetOptAnswersWithTheFirstValueForTheKey(): Unit = {
    val (other, first, second) = (new Table("a", "y" -> "0")(), new Table("b", "x" -> "1")(), new Table("c", "x" -> "2")())
    assertEquals(Some("1"), await(readableByKey(other, first, second).getOpt("x")))
    // other is asked for x and misses, first answers, and second is never asked.
    assertEquals((List("x"), List("x"), Nil), (other.reads, first.reads, second.reads))
    assertEquals(None, await(readableByKey(other, first).getOpt("z")))
    assertEquals(None, await(readableByKey().getOpt("x")))
    assertSame(boom, await(readableByKey(new Table("a")(failing = true), first).getOpt("x").failed))
  }

  @Test def multiValueSetAndEvictReachEveryStoreForTheKey(): Unit = {
    val (a, b) = (new Table("a", "y" -> "0")(), new Table("b")())
    val store = writableByKey(a, b)
    assertEquals(List("a set x", "b set x"), await(store.set("x", "1")))
    assertEquals((Map("x" -> "1", "y" -> "0"), Map("x" -> "1")), (a.values, b.values))
    assertEquals(List("a evicted x", "b evicted x"), await(store.evict(Invalidation, "x")))
    assertEquals((Map("y" -> "0"), Map()), (a.values, b.values))
    // A table logs each eviction as a reason and key pair.
    assertEquals(List(Invalidation -> "x"), b.evictions)
    assertEquals(Nil, await(writableByKey().evict(Invalidation, "x")))
    assertSame(boom, await(writableByKey(new Table("c")(failing = true), a).set("z", "2").failed))
    assertEquals(Some("2"), a.values.get("z"))
  }

  @Test def deterministicMultiValueGetPrefersStoresThenComputesFromTheKey(): Unit = {
    val (computed, table) = (new ComputedTable(), new Table("a", "x" -> "held")())
    val store = deterministicByKey(computed, table)
    assertEquals("held", await(store.get("x")))
    assertEquals("cba", await(store.get("abc")))
    assertEquals(Some("zy"), await(store.getOpt("yz")))
    // computed saw only the two keys the table lacked; x was answered by the table, and the
    // table's values are unchanged, so nothing was written back.
    assertEquals((List("abc", "yz"), Map("x" -> "held")), (computed.gets, table.values))
  }

}
