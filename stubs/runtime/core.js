// placeholder for the runtime module core.js (engine content), version 1
