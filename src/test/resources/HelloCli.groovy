class HelloCli extends it.etna.common.CliApplication {

	void startup(String... args) {
		println "groovy ${args.toList()}"
	}

}
