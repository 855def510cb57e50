/*
 * Fetches each URL given as an argument through the shared queue and prints each reply body or
 * failure, waiting at most one minute per URL.
 */
package httpqueue

import akka.actor.ActorSystem
import akka.http.scaladsl.model.HttpRequest
import akka.http.scaladsl.unmarshalling.Unmarshal
import scala.concurrent.Await
import scala.concurrent.duration._
import scala.util.Try

object Example extends App {
  implicit val system: ActorSystem = ActorSystem()
  import system.dispatcher
  val replies = args.map(url => url -> HttpQueueWithGraphStage(system).queue(HttpRequest(uri = url)).flatMap(Unmarshal(_).to[String]))
  for ((url, reply) <- replies) println(url + ": " + Try(Await.result(reply, 1.minute)).fold(_.toString, identity))
  system.terminate()
}
