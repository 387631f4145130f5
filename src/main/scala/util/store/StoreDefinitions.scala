package util.store

import scala.concurrent.{ExecutionContext, Future}

/**
  * Contains traits that define operations for querying
  * and altering the state of various types of stores.
  */
object StoreDefinitions {

  /**
    * Marker trait that represents a store of any kind.
    *
    * @tparam V the type of values held by this store
    */
  sealed trait Store[V]

  /**
    * A store trait that allows querying for the *single* value it potentially contains.
    *
    * @tparam V the type of value held by the store
    */
  trait ReadableSingleValueStore[V] extends Store[V] {

    /**
      * Gets the entry in this store.
      *
      * @param ec the thread pool the returned `Future` will run on
      * @return a `Future` value which contains a `Some` of the value
      *         if an entry is present in this store, otherwise a `Future` of `None`
      */
    def getOpt(implicit ec: ExecutionContext): Future[Option[V]]

  }

  /**
    * A store trait that allows querying for *any* value stored against the key it is provided.
    *
    * @tparam K the type of key used to identify entries in this store
    * @tparam V the type of value held by the store
    */
  trait ReadableMultiValueStore[K, V] extends Store[V] {

    /**
      * Gets the entry represented by the specified key from this store.
      *
      * @param key the key
      * @param ec the thread pool the returned `Future` will run on
      * @return a `Future` value which contains a `Some` of the value
      *         if an entry represented by that key is present, otherwise a `Future` of `None`
      */
    def getOpt(key: K)(implicit ec: ExecutionContext): Future[Option[V]]

  }

  /**
    * Same as `ReadableSingleValueStore`, but always returns a value.
    *
    * @tparam V the type of value held by the store
    */
  trait DeterministicReadableSingleValueStore[V] extends ReadableSingleValueStore[V] with Store[V] {

    /**
      * Gets the entry in this store.
      *
      * @param ec the thread pool the returned `Future` will run on
      * @return a `Future` value that contains the entry
      */
    def get(implicit ec: ExecutionContext): Future[V]

    /**
     * Final, so every deterministic single-value store answers `getOpt` only through `get`. The
     * result is never `None`. A failed `get` stays a failed `Future` and is not turned into
     * `None`, so callers cannot use `getOpt` to tell a missing entry from an error.
     */
    override final def getOpt(implicit ec: ExecutionContext): Future[Option[V]] =
      get.map(Some.apply)

  }

  /**
    * Same as `ReadableMultiValueStore`, but always returns a value.
    *
    * @tparam K the type of key used to identify entries in this store
    * @tparam V the type of value held by the store
    */
  trait DeterministicReadableMultiValueStore[K, V] extends ReadableMultiValueStore[K, V] with Store[V] {

    /**
      * Gets the entry represented by the specified key from this store.
      *
      * @param key the key
      * @param ec the thread pool the returned `Future` will run on
      * @return a `Future` value that contains the entry
      */
    def get(key: K)(implicit ec: ExecutionContext): Future[V]

    /**
     * Unlike the single-value variant, this is not final, so a subclass may override it. By
     * default it wraps every result of `get` in `Some` and passes failures through unchanged.
     */
    override def getOpt(key: K)(implicit ec: ExecutionContext): Future[Option[V]] =
      get(key).map(Some.apply)

  }

  /**
    * A store trait that allows setting and removing of the *single* value it potentially contains.
    *
    * @tparam V the type of value held by the store
    * @tparam S the type of successful results of operations on this store
    */
  trait WritableSingleValueStore[V, +S] extends Store[V] {

    /**
      * Sets the value of the entry in this store, potentially overwriting a value that's already there.
      *
      * @param value the new value
      * @param ec the thread pool the returned `Future` will run on
      * @return a `Future` which completes when the operation finishes
      */
    def set(value: V)(implicit ec: ExecutionContext): Future[S]

    /**
      * Evicts the entry in this store, if there is any.
      *
      * @param reason the reason for this eviction
      * @param ec the thread pool the returned `Future` will run on
      * @return a `Future` which completes when the operation finishes
      */
    def evict(reason: EvictionReason)(implicit ec: ExecutionContext): Future[S]

  }

  /**
    * A store trait that allows setting and removing of *any* value stored against the key it is provided.
    *
    * @tparam K the type of key used to identify entries in this store
    * @tparam V the type of value held by the store
    * @tparam S the type of successful results of operations on this store
    */
  trait WritableMultiValueStore[K, V, +S] extends Store[V] {

    /**
      * Sets the value of the entry represented by the specified key in this store,
      * potentially overwriting a value that's already there.
      *
      * @param key   the key
      * @param value the new value
      * @param ec the thread pool the returned `Future` will run on
      * @return a `Future` which completes when the operation finishes
      */
    def set(key: K, value: V)(implicit ec: ExecutionContext): Future[S]

    /**
      * Evicts the entry represented by the specified key from this store, if there is any.
      *
      * @param reason the reason for this eviction
      * @param key the key
      * @param ec the thread pool the returned `Future` will run on
      * @return a `Future` which completes when the operation finishes
      */
    def evict(reason: EvictionReason, key: K)(implicit ec: ExecutionContext): Future[S]

  }

}

/**
  * The reason an entry is evicted from a store.
  */
sealed trait EvictionReason

/**
 * `EvictionReason` is sealed, so `Invalidation` and `Pruning` are its only subtypes and a match
 * over them is exhaustive. A reason added here makes the compiler warn at every match that does
 * not handle it. Writable stores receive the reason with each `evict` call.
 */
object EvictionReasons {

  /**
    * The entry is evicted because it is no longer valid.
    */
  case object Invalidation extends EvictionReason

  /**
    * The entry is evicted because it is being pruned from the store.
    */
  case object Pruning extends EvictionReason

}
