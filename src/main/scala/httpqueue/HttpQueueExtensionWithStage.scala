/*
 * Sends HTTP requests through one stream that runs once for each actor system. Each request
 * travels with a promise through the connection pool. The sink then completes that promise, so the
 * caller's future gets the result.
 */
package httpqueue

import akka.actor._
import akka.stream._
import akka.stream.scaladsl._
import akka.http.scaladsl._
import akka.http.scaladsl.model._
import scala.concurrent.{ Future, Promise }

class HttpQueueWithGraphStageImpl()(implicit as: ActorSystem, mat: ActorMaterializer) extends Extension {

  /**
   * The pool carries the promise beside its request, so each response reaches the caller who sent
   * it, even when responses come back out of order.
   */
  type T = (HttpRequest, Promise[HttpResponse])
  /**
   * Keep.left keeps the queue's materialized value for send; complete takes the pool's Try, so a
   * failed request fails that caller's future.
   */
  private val sourceQueue = {
    UnboundedSourceQueue
      .fromStage[T]()
      .via(Http().superPool())
      .toMat(Sink.foreach{ case (t, p) => p.complete(t)})(Keep.left)
      .run()
  }

  def queue(rq: HttpRequest): Future[HttpResponse] = {
    val p = Promise[HttpResponse]()
    sourceQueue.send(rq -> p)
    p.future
  }
}

object HttpQueueWithGraphStage
           extends ExtensionId[HttpQueueWithGraphStageImpl]
           with ExtensionIdProvider {
  override def lookup() = HttpQueueWithGraphStage
  /**
   * This runs once per actor system, so all callers share one materializer and one pool stream.
   */
  override def createExtension(system: ExtendedActorSystem): HttpQueueWithGraphStageImpl = {
    implicit val s = system
    implicit val mat = ActorMaterializer()
    new HttpQueueWithGraphStageImpl()
  }
  override def get(system: ActorSystem): HttpQueueWithGraphStageImpl = super.get(system)
}
