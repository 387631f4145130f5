/*
 * Supplies test doubles for the store traits. Cell and Table read and write single and keyed
 * values, while Computed and ComputedTable only compute. Every call goes through answer, so each
 * result is an already completed future. Public mutable counters and logs let tests check which
 * stores were called and in what order.
 */
package util.store

import scala.collection.mutable
import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}

import StoreDefinitions._

/**
  * The smallest in-memory stores the tests need. Each answers at once, counts its reads, and
  * either does its work or, when `failing`, fails every call with `boom`.
  */
object TestStores {

  /**
   * Satisfies the implicit ExecutionContext of every store call in tests that import TestStores.
   */
  implicit val ec: ExecutionContext = ExecutionContext.global

  /**
   * One shared instance, so assertSame can prove that a composition passed this exact failure
   * through unchanged.
   */
  val boom = new RuntimeException("boom")

  /**
   * Waits up to five seconds; a future still pending then makes Await.result throw, which fails
   * the test.
   */
  def await[T](future: Future[T]): T = Await.result(future, 5.seconds)

  /**
   * result is by-name, so when failing its side effects (writes, evictions) never run; otherwise
   * it runs at once on the calling thread.
   */
  private def answer[T](failing: Boolean)(result: => T): Future[T] =
    if (failing) Future.failed(boom) else Future.successful(result)

  class Cell(name: String, var value: Option[String] = None, failing: Boolean = false)
    extends ReadableSingleValueStore[String] with WritableSingleValueStore[String, String] {

    var reads = 0
    var evictions = List.empty[EvictionReason]

    override def getOpt(implicit ec: ExecutionContext): Future[Option[String]] = {
      // Counted before answer, so a failing cell's read counts too.
      reads += 1
      answer(failing)(value)
    }

    override def set(value: String)(implicit ec: ExecutionContext): Future[String] =
      answer(failing) { this.value = Some(value); s"$name set" }

    override def evict(reason: EvictionReason)(implicit ec: ExecutionContext): Future[String] =
      // The reason is logged and the value cleared only when not failing, because both sit inside
      // the by-name block.
      answer(failing) { evictions :+= reason; value = None; s"$name evicted" }

  }

  class Table(name: String, entries: (String, String)*)(failing: Boolean = false)
    extends ReadableMultiValueStore[String, String] with WritableMultiValueStore[String, String, String] {

    /**
     * Mutable and public so tests can compare contents after set and evict; if a key repeats in
     * entries, the last pair wins.
     */
    val values = mutable.Map(entries: _*)
    var reads = List.empty[String]
    var evictions = List.empty[(EvictionReason, String)]

    override def getOpt(key: String)(implicit ec: ExecutionContext): Future[Option[String]] = {
      // Keys are appended in call order, including calls to a failing table.
      reads :+= key
      answer(failing)(values.get(key))
    }

    override def set(key: String, value: String)(implicit ec: ExecutionContext): Future[String] =
      answer(failing) { values(key) = value; s"$name set $key" }

    override def evict(reason: EvictionReason, key: String)(implicit ec: ExecutionContext): Future[String] =
      answer(failing) { evictions :+= (reason -> key); values -= key; s"$name evicted $key" }

  }

  /** Computes its value; counts how often it was asked. */
  class Computed(failing: Boolean = false) extends DeterministicReadableSingleValueStore[String] {
    var gets = 0
    /**
     * gets rises before answer, so calls that fail are counted too.
     */
    override def get(implicit ec: ExecutionContext): Future[String] = { gets += 1; answer(failing)("computed") }
  }

  /** Computes each value from its key; records the keys it was asked for. */
  class ComputedTable(failing: Boolean = false) extends DeterministicReadableMultiValueStore[String, String] {
    var gets = List.empty[String]
    override def get(key: String)(implicit ec: ExecutionContext): Future[String] = {
      gets :+= key
      // For example, the key "abc" yields "cba".
      answer(failing)(key.reverse)
    }
  }

}
