package standin; public class Main {}
