/*
 * Combines several stores into one. A read tries each store in list order and stops at the first
 * one that holds a value. A write or eviction goes to every store, and each store's result is
 * gathered into a list. The deterministic variants fall back to a store that always yields a value
 * when none of the listed stores has one. Single-value and keyed versions mirror each other, and
 * implementers supply only `stores` and, where needed, `deterministicStore`.
 */
package util.store

import scala.concurrent.{ExecutionContext, Future}

/**
  * Contains utilities for composing stores.
  *
  * It contains traits that automatically implement some store's operations
  * by dispatching the call to all of the stores it is composed of.
  */
object StoreComposition {

  import StoreDefinitions._

  trait NLevelReadableSingleValueStore[V] extends ReadableSingleValueStore[V] with NLevelReadableSingleValueStoreLike[V] {

    override final def getOpt(implicit ec: ExecutionContext): Future[Option[V]] =
      // An empty `stores` list yields `None` without querying anything.
      getOptRecursive(stores)

    // Queries the stores in order and returns the first value found
    private def getOptRecursive(next: List[ReadableSingleValueStore[V]])(
      implicit ec: ExecutionContext): Future[Option[V]] =
      next match {
        case head :: tail =>
          // Because of `flatMap`, a store is queried only after the one before it returned `None`.
          // With stores A (None), B (Some(5)) and C, the result is Some(5) and C is never asked. A
          // failed Future stops the chain and fails the whole read.
          head.getOpt flatMap {
            case Some(result) => Future.successful(Some(result))
            case None => getOptRecursive(tail)
          }

        case Nil => Future.successful(None)
      }

  }

  trait NLevelWritableSingleValueStore[V, S]
    extends WritableSingleValueStore[V, List[S]] {

    def stores: List[WritableSingleValueStore[V, S]]

    override final def set(value: V)(implicit ec: ExecutionContext): Future[List[S]] = all(_ set value)

    override final def evict(reason: EvictionReason)(implicit ec: ExecutionContext): Future[List[S]] =
      all(_ evict reason)

    protected def all(operation: WritableSingleValueStore[V, S] => Future[S])(
      implicit ec: ExecutionContext): Future[List[S]] =
      // Every store's operation is started by `map` before sequencing. The resulting list keeps
      // the order of `stores`. If any operation fails, the combined Future fails, even though
      // other stores may already have applied the change. An empty list gives `Nil`.
      Future.sequence {
        stores map { store => operation(store) }
      }

  }

  sealed trait NLevelReadableSingleValueStoreLike[V] {
    // The self-type allows mixing in only alongside a `Store`, and `sealed` keeps the mixers in
    // this file.
    this: Store[V] =>

    def stores: List[ReadableSingleValueStore[V]]

  }

  trait NLevelDeterministicReadableSingleValueStore[V]
    extends DeterministicReadableSingleValueStore[V]
      with NLevelReadableSingleValueStoreLike[V] {

    def deterministicStore: DeterministicReadableSingleValueStore[V]

    override final def get(implicit ec: ExecutionContext): Future[V] =
      // `deterministicStore` is consulted only when the listed stores all return `None`. A failure
      // in the chain propagates without falling back.
      delegate.getOpt flatMap {
        case Some(result) => Future.successful(result)

        case None => deterministicStore.get
      }

    /**
     * Being a `def`, this builds a new delegate on each call, reading `stores` live, so it reuses
     * the ordered lookup.
     */
    private def delegate = new NLevelReadableSingleValueStore[V] {
      override def stores = NLevelDeterministicReadableSingleValueStore.this.stores
    }

  }

  trait NLevelReadableMultiValueStore[K, V] extends ReadableMultiValueStore[K, V] with NLevelReadableMultiValueStoreLike[K, V] {

    override final def getOpt(key: K)(implicit ec: ExecutionContext): Future[Option[V]] =
      getOptRecursive(key, stores)

    // Queries the stores in order and returns the first value found for the key
    private def getOptRecursive(key: K, next: List[ReadableMultiValueStore[K, V]])(
      implicit ec: ExecutionContext): Future[Option[V]] =
      next match {
        case head :: tail =>
          // This works like the single-value chain: stores are queried in order with the same key,
          // and the first `Some` wins.
          head getOpt key flatMap {
            case Some(result) => Future.successful(Some(result))
            case None => getOptRecursive(key, tail)
          }

        case Nil => Future.successful(None)
      }

  }

  trait NLevelWritableMultiValueStore[K, V, S]
    extends WritableMultiValueStore[K, V, List[S]] {

    def stores: List[WritableMultiValueStore[K, V, S]]

    override final def set(key: K, value: V)(implicit ec: ExecutionContext): Future[List[S]] =
      all(_ set(key, value))

    override final def evict(reason: EvictionReason, key: K)(implicit ec: ExecutionContext): Future[List[S]] =
      all(_ evict(reason, key))

    protected def all(operation: WritableMultiValueStore[K, V, S] => Future[S])(
      implicit ec: ExecutionContext): Future[List[S]] =
      // This keyed counterpart has the same concurrency, ordering and failure behaviour as the
      // single-value `all`.
      Future.sequence {
        stores map { store => operation(store) }
      }

  }
  
  sealed trait NLevelReadableMultiValueStoreLike[K, V] {
    this: Store[V] =>

    def stores: List[ReadableMultiValueStore[K, V]]

  }

  trait NLevelDeterministicReadableMultiValueStore[K, V]
    extends DeterministicReadableMultiValueStore[K, V]
      with NLevelReadableMultiValueStoreLike[K, V] {

    def deterministicStore: DeterministicReadableMultiValueStore[K, V]

    override final def get(key: K)(implicit ec: ExecutionContext): Future[V] =
      delegate.getOpt(key) flatMap {
        case Some(result) => Future.successful(result)

        // This is reached only on a miss in every listed store, so the returned Future always
        // carries a value unless it fails.
        case None => deterministicStore.get(key)
      }

    private def delegate = new NLevelReadableMultiValueStore[K, V] {
      override def stores = NLevelDeterministicReadableMultiValueStore.this.stores
    }

  }

}
