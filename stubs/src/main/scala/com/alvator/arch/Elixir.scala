// Stand-in for the maker's platform library com.alvator.arch (not available here): the
// platform's registry; whoever starts an actor system registers it.
package com.alvator.arch

object Elixir {
  @volatile private var registered: Option[Any] = scala.None

  def register(value: Any): Unit = registered = Some(value)

  /**
   * The value last registered. get takes no ClassTag: an implicit parameter here would make a
   * caller's `lazy val system = Elixir.get[ActorSystem]` cyclic beside an inferred implicit val.
   */
  def get[T]: T = registered.getOrElse(throw new IllegalStateException("Nothing registered")).asInstanceOf[T]
}
