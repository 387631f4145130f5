package example

import scala.collection.concurrent.TrieMap
import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}

import util.store.StoreComposition._
import util.store.StoreDefinitions._
import util.store.{EvictionReason, EvictionReasons}

/**
  * A two-level keyed cache: an in-memory cache in front of a store that computes each value from
  * its key. Run it with one or more keys on the command line.
  */
object TwoLevelCache {

  /** Holds entries in memory; `set` and `evict` answer with the value the key held before. */
  class MemoryStore[K, V] extends ReadableMultiValueStore[K, V] with WritableMultiValueStore[K, V, Option[V]] {

    private val entries = TrieMap.empty[K, V]

    override def getOpt(key: K)(implicit ec: ExecutionContext): Future[Option[V]] =
      Future.successful(entries.get(key))

    override def set(key: K, value: V)(implicit ec: ExecutionContext): Future[Option[V]] =
      Future.successful(entries.put(key, value))

    override def evict(reason: EvictionReason, key: K)(implicit ec: ExecutionContext): Future[Option[V]] =
      Future.successful(entries.remove(key))

  }

  /** Computes each value from its key: the key's characters in reverse order. */
  object ReversingStore extends DeterministicReadableMultiValueStore[String, String] {

    override def get(key: String)(implicit ec: ExecutionContext): Future[String] = Future {
      println(s"  computing $key")
      key.reverse
    }

  }

  def main(args: Array[String]): Unit = {
    if (args.isEmpty) {
      System.err.println("usage: TwoLevelCache KEY [KEY ...]")
      sys.exit(1)
    }

    implicit val ec: ExecutionContext = ExecutionContext.global
    def await[T](future: Future[T]): T = Await.result(future, 10.seconds)

    val cache = new MemoryStore[String, String]
    val reads = new NLevelDeterministicReadableMultiValueStore[String, String] {
      override def stores = List(cache)
      override def deterministicStore = ReversingStore
    }
    val writes = new NLevelWritableMultiValueStore[String, String, Option[String]] {
      override def stores = List(cache)
    }

    args foreach { key =>
      val value = await(reads get key)
      println(s"get($key) = $value")
      println(s"set($key, $value) = ${await(writes.set(key, value))}")
      println(s"get($key) = ${await(reads get key)}")
      println(s"evict(Invalidation, $key) = ${await(writes.evict(EvictionReasons.Invalidation, key))}")
    }
  }

}
