// Thrown out of GameScreen.tick(); DropTask then speeds up the dropping
final class GameOverException extends Exception {
}// GameOverException
