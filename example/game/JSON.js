var GAME_JSON = {name:"sample",screen_preference:"screen_horizontal",scripts:["assets/main.js"]};
